package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesDifferenceTest {

    private static Properties load(InputStream in) throws Exception {
        Properties props = new Properties();
        try (InputStream stream = in) {
            props.load(stream);
        }
        return props;
    }

    @Test
    public void mergesBundledConfigOverDefaultsOnExternalStorage() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        PropertiesDifference.getInstance().compareConfigFiles(loader.getResourceAsStream("config.properties"));

        Properties merged = load(new FileInputStream(
                new File(Environment.getExternalStorageDirectory(), "mergedConfig.properties")));
        Properties defaults = load(loader.getResourceAsStream("defaultConfig.properties"));
        Properties config = load(loader.getResourceAsStream("config.properties"));

        assertEquals(defaults.stringPropertyNames(), merged.stringPropertyNames());
        for (String key : defaults.stringPropertyNames()) {
            String expected = config.getProperty(key, defaults.getProperty(key));
            assertEquals(key, expected, merged.getProperty(key));
        }
    }
}
