/*
 * Merges two property sets into mergedConfig.properties at the external storage root. The
 * defaultConfig.properties classpath resource decides which keys appear and in what order, and the
 * stream passed to compareConfigFiles overrides their values. A key found only in the passed
 * stream is dropped, and a default key it lacks keeps its default value. Errors are logged and
 * never thrown to the caller, and both files are closed in finally.
 */
package com.evsalia.tabook;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PropertiesDifference
{
	private static PropertiesDifference instance;
	
	private PropertiesDifference(){}
	
	public static PropertiesDifference getInstance()
	{
		if(instance == null)
		{
			return new PropertiesDifference();
		}
		else
		{
			return instance;
		}
	}
	public void compareConfigFiles(InputStream configFile)
	{
		Log.i(getClass().getSimpleName(), "Config comparator is entered");
		Properties newProps = new Properties();
		Properties defaultProps = new Properties();
	    BufferedReader reader = null;
	    BufferedWriter writer = null;
		try
		{	
			
		    newProps.load(configFile);
	    	
			// default config
		    defaultProps.load(getClass().getClassLoader().getResourceAsStream("defaultConfig.properties"));
		    
		    // rereading default config
		    reader = new BufferedReader(new InputStreamReader(new DataInputStream(getClass().getClassLoader().getResourceAsStream("defaultConfig.properties")),"ISO-8859-1"));
		    
		    // writing merged config to sd-card
		    File root = Environment.getExternalStorageDirectory();
		    File mergedConfig = new File(root, "mergedConfig.properties");
		    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mergedConfig), "ISO-8859-1"));
		    String propertyName;
		    
		    while((propertyName = reader.readLine()) != null)
		    {
		    	// get property name
		       	propertyName = propertyName.split("=")[0].trim();
		       	
	            String oldValue = defaultProps.getProperty(propertyName);
			    String newValue = newProps.getProperty(propertyName);
			    
		    	// if property existed in defaultProperties file
        		if(oldValue != null)
        		{
        			// if property didn't exist in new File
        			if(newValue == null)
        			{
        				// write old value
        				writer.append(propertyName+"="+oldValue);
        				writer.append("\n");
        			}
        			else
        			{
        				// write new value
        				writer.append(propertyName+"="+newValue);
        				writer.append("\n");
        			}
        		}
        		else
        		{
        			continue;
        		}
        	}
		    writer.flush();
		    reader.close();
			writer.close();
		}
		catch(FileNotFoundException e)
		{
			Log.e("Properties Difference", "file Not Found Exception");
			e.printStackTrace();
		}
		catch(IOException e)
		{
			Log.e("Properties Difference", "IO Exception");
			e.printStackTrace();
		}
		catch(NullPointerException e)
		{
			// A missing classpath resource gives a null stream, and the failure lands here.
			Log.e("Poroperties Difference", "Null Pointer Exception");
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}
	}
}
