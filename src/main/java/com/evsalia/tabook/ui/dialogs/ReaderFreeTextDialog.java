package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.FreeText;
import soldebex.PDF.ColorPt;
import soldebex.PDF.Element;
import soldebex.PDF.ElementReader;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

/**
 * 
 * Диалог ввода текста для создания аннотации типа FreeText
 * 
 * FreeText создается с прогнозируемым размером от точки заданной пользователем.
 * После задания текста размер прямоугольника меняется вслед за размером контента аннотации
 * с обрезкой по границам страницы.
 * 
 */

public class ReaderFreeTextDialog extends DialogFragment {

	//Связь с PDFViewControl
	private ReaderViewControl mReaderViewControl;

	//Параметры (настройки) попдапа для редактирования аннотации
	private int mPageNum;
	private int mAnnotPageNum;	
	private Annot mAnnot;
	private RectF mAnnotBBox;
	private PointF mPoint;
	private float mTextSize;
	private int mTextColor;
	private int mFillColor;
	private float mOpacity;
	
	//Параметры для отладки
	private Properties mProps;

	//-----------------------------------------------------------------------------------------------------
	//Public fuctions
	//-----------------------------------------------------------------------------------------------------
	public ReaderFreeTextDialog()
	{
		//Параметры для отладки
		mProps = new Properties();
		// Loads debug settings from mergedConfig.properties in external storage. If the file is
		// missing or unreadable, the error is logged and mProps stays empty.
		try 
		{	    			
			File sdcard = Environment.getExternalStorageDirectory();
			File mergedConfig = new File(sdcard, "mergedConfig.properties");	    			
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				mProps.load(fis);
			} finally {
				fis.close();
			}
		} 
		catch (FileNotFoundException e1) 
		{
			Log.e(getClass().toString(),"FileNotFound");
			e1.printStackTrace();
		} 
		catch (IOException e1)
		{
			Log.e(getClass().toString(),"IOException");
			e1.printStackTrace();
		}
	}
	
	public void setReaderViewControl(ReaderViewControl readerViewControl)
	{
		mReaderViewControl = readerViewControl;
	}

	public void setAnnot(Annot annot)
	{
		mAnnot = annot;
	}

	public void setTextSize(float textSize)
	{
		mTextSize = textSize;
	}

	public void setTextColor(int textColor)
	{
		mTextColor = textColor;
	}

	public void setFillColor(int fillColor)
	{
		mFillColor = fillColor;
	}

	public void setOpacity(float opacity)
	{
		mOpacity = opacity;
	}

	public void setAnnotBBox(RectF annotBBox)
	{
		mAnnotBBox = annotBBox;
	}

	public void setPoint(PointF point)
	{
		mPoint = point;
	}
	
	public void setPageNum(int pageNum)
	{
		mPageNum = pageNum;
	}

	public void setAnnotPageNum(int annotPageNum)
	{
		mAnnotPageNum = annotPageNum;
	}
	
    /**
     * Reuses the note layout with an empty input. mReaderViewControl, mPoint, mPageNum and a
     * non-null mAnnotBBox must be set before the dialog is shown, because the save handler uses
     * all of them.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
	    // Recreated by the system (after a rotation) without its point and reader: it closes.
	    if (mReaderViewControl == null)
	    	dismiss();
	    LayoutInflater layoutInflater = 
	      (LayoutInflater)getActivity()
	        .getApplicationContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View view = layoutInflater.inflate(R.layout.reader_note_dialog, null);
	 
	    //Создаем диалог 
	    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setView(view);
	    final Dialog dialog = builder.create();
	    
	    //Заполняем поля
	    EditText editText = (EditText)view.findViewById(R.id.reader_note_imput_text);
	    editText.setText("");
	    
	    //reader_note_button_cancel
	    Button cancelButton = (Button)view.findViewById(R.id.reader_note_button_cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() 
	       {
	        	@Override
	        	public void onClick(View v) 
	        	{            
	        		dialog.dismiss();
	        	}
	    });
	    
	    //reader_note_button_save
	    Button saveButton = (Button)view.findViewById(R.id.reader_note_button_save);
	    saveButton.setOnClickListener(new View.OnClickListener() 
	       {
	        	@Override
	        	public void onClick(View v) 
	        	{            
	        		// The dialog closes first; the annotation is built afterwards under the
	        		// document write lock.
	        		dialog.dismiss();
	        		Log.i("ReaderFreeTextDialog","saveButton "); 

	        		EditText editText = (EditText)view.findViewById(R.id.reader_note_imput_text);
	        		String str = ""+editText.getText();

	        		try
		        	{
	        			// The write lock is held for the whole build and released in finally, even
	        			// when an exception is caught (and shown) or the text is empty.
	        			mReaderViewControl.docLock(true);
		        		
		        		// Empty text adds no annotation, but the lock and waitForRendering still
		        		// run.
		        		if(!TextUtils.isEmpty(str))
		        		{
		                	//Получение по точке места для создания аннотации на странице
		                	Rect new_rect = getTextBBoxOnPage();                	
		                	// The first rectangle runs from mPoint to the page's bottom-right
		                	// corner and is only a starting size; it is shrunk to the text later.
		                	FreeText freeTextAnnot = FreeText.create(mReaderViewControl.getDoc(), new_rect);
		                	freeTextAnnot.setContents(str);                	
		                	
		                	//Размер шрифта
		                	freeTextAnnot.setFontSize(mTextSize);
		                	
		                	//Цвет заливки
		                	if(mFillColor==0)
		                	{
		                		// A fill colour of 0 (fully transparent ARGB) is set with a
		                		// component count of 0, so the annotation gets no fill.
		                		freeTextAnnot.setColor(new ColorPt(0.0,0.0,0.0,0.0), 0);
		                	}
		                	else
		                	{
		                		// Scales Android 0..255 channels to PDF 0..1, so 255 becomes 1.0
		                		// and 128 becomes about 0.502. The alpha channel is dropped;
		                		// transparency comes only from mOpacity.
		                		double r = Color.red(mFillColor) / 255.0;
		                		double g = Color.green(mFillColor) / 255.0;
		                		double b = Color.blue(mFillColor) / 255.0;
	                			ColorPt cp = new ColorPt(r, g, b);
		                		freeTextAnnot.setColor(cp, 3);
		                	}
		                	
		                	//Прозрачность аннотации
		                	freeTextAnnot.setOpacity(mOpacity);
		
		                	//Рамка аннотации без ширины
		                	Annot.BorderStyle bs = freeTextAnnot.getBorderStyle();
		                	// A zero-width border draws no frame around the text.
		                	bs.setWidth(0.0);
		                	freeTextAnnot.setBorderStyle(bs);
		                	
		                	//Цвет текста
		                	double r = Color.red(mTextColor) / 255.0;
		                	double g = Color.green(mTextColor) / 255.0;
		                	double b = Color.blue(mTextColor) / 255.0;
	                		ColorPt cp = new ColorPt(r, g, b);
		                	freeTextAnnot.setTextColor(cp, 3);

		                	//Обновление внешнего вида после установки всех параметров
		                	freeTextAnnot.refreshAppearance();
		                	
		                	//Позиция top-left аннотации не меняется - должна остаться в точке mPoint

		                	//Получение экстентов текстовых элементов контента аннотации через ElementReader по АП
		                	Obj AP_stream_obj = freeTextAnnot.getSDFObj().findObj("AP").findObj("N");
		                	Element element = null;
		                	Rect newRect = null;
		                	
		                    // Reads the normal appearance stream built by the refreshAppearance
		                    // call above, so it reflects the current contents and font size. Only
		                    // text elements count toward the extent.
		                    ElementReader er = new ElementReader();
		                    er.begin(AP_stream_obj);            
		                    while ((element = er.next()) != null)
		                    {
		                        Rect elementBBox = element.getBBox();
		                        if (elementBBox != null)
		                        {	
		                        	if(element.getType()==soldebex.PDF.Element.e_text)
		                        	{		                        		
		                        		// The first text box seeds the union; joining it with
		                        		// itself leaves it unchanged.
		                        		if(newRect==null) newRect = elementBBox;
		                        		
		                        		newRect = getRectUnion(elementBBox,newRect);
		                        	}
		                        }
		                    }
		                    
		                    //Запас по высоте и ширине для полученных экстентов
		                    newRect.setY1(newRect.getY1() - 25.0);
		                    // Together with the Y1 change above, this pads the text extent 25 page
		                    // units downward and to the right. X1 and Y2 stay put, so the top-left
		                    // corner does not move.
		                    newRect.setX2(newRect.getX2() + 25.0);

		                    	//1) Сбор прямоугольника аннотации на экране
		                    	//Задание нового размера прямоугольника на экране 
		            			double x1 = newRect.getX1();
								double y1 = newRect.getY1();
								double x2 = newRect.getX2();
								double y2 = newRect.getY2();
								
								//Конвертация в экранные точки
								double[] pt_1_2 = mReaderViewControl.convPagePtToScreenPt(x1,y1,mPageNum);
								double[] pt_2_2 = mReaderViewControl.convPagePtToScreenPt(x2,y2,mPageNum);

								//Необходим учет повернутости страницы
								int rotation = mReaderViewControl.getDoc().getPage(mPageNum).getRotation();
								
								double delta_x = 0.0;
								double delta_y = 0.0;
								// For pages rotated 90 or 270 degrees, width is taken from the
								// screen-y difference and height from the screen-x difference.
								if(rotation == Page.e_90 || rotation == Page.e_270)
								{
									delta_x = Math.abs(pt_1_2[1] - pt_2_2[1]);
									delta_y = Math.abs(pt_1_2[0] - pt_2_2[0]);
								}
								else
								{
									delta_x = Math.abs(pt_1_2[0] - pt_2_2[0]);
									delta_y = Math.abs(pt_1_2[1] - pt_2_2[1]);
								}
								
								
		            			// The screen box starts at mPoint, offset by the view scroll, and
		            			// has the measured size.
		            			double x1_b = mPoint.x - mReaderViewControl.getScrollX();
		            			double y1_b = mPoint.y - mReaderViewControl.getScrollY();
		            			double x2_b = mPoint.x  + delta_x - mReaderViewControl.getScrollX();
		            			double y2_b = mPoint.y  + delta_y - mReaderViewControl.getScrollY();
		            			
		            			//Проверка на выход за границы страницы и подрезка в меньший размер 
		            			RectF rectfPage = buildPageBoundBoxOnClient(mPageNum);
		            			
		            			//Процедура обрезки аннотации под экстенты страницы
		            			if(y2_b > rectfPage.bottom) y2_b = rectfPage.bottom;
		            			// Clips the bottom-right corner to the page bounds.
		            			if(x2_b > rectfPage.right) x2_b = rectfPage.right;
		            			
		            			//Минимально отображаемый размер зоны аннотации до края страницы - 150 точек
		            			int TEXT_ADDITIONAL_RECT = 150;
		            			
		            			// Keeps at least 150 screen points between the top-left corner and
		            			// the page's bottom and right edges. For example, with bottom =
		            			// 1000 and y1_b = 900, y1_b moves up to 850.
		            			if((rectfPage.bottom - y1_b)<TEXT_ADDITIONAL_RECT) y1_b = rectfPage.bottom - TEXT_ADDITIONAL_RECT;
		            			if((rectfPage.right - x1_b)<TEXT_ADDITIONAL_RECT) x1_b = rectfPage.right - TEXT_ADDITIONAL_RECT;

		            			//2) Расчет координат экранных в координаты страницы
		            			double[] pt_1_3 = mReaderViewControl.convScreenPtToPagePt(x1_b, y1_b, mPageNum);
		            			double[] pt_2_3 = mReaderViewControl.convScreenPtToPagePt(x2_b, y2_b, mPageNum);

		            			//3) Установка прямоугольника на странице 
		            			freeTextAnnot.resize(new Rect(pt_1_3[0], pt_1_3[1], pt_2_3[0], pt_2_3[1]));
		            			// Regenerates the appearance so it matches the resized rectangle.
		            			freeTextAnnot.refreshAppearance();
		            			
		            			//Публикуем аннотацию на странице документа
	                		    Page page = mReaderViewControl.getDoc().getPage(mPageNum);
	    	                	// The annotation is attached to the page only after it is sized.
	    	                	// Its appearance is refreshed once more after attaching.
	    	                	page.annotPushBack(freeTextAnnot);
	    	                	
	    	                	freeTextAnnot.refreshAppearance();	    	                	
		                		
	    	                	//Обновление буферов
	    	                	mAnnot = freeTextAnnot;
	    	                	// The dialog's state now points at the new annotation.
	    	                	// buildAnnotBBox writes into mAnnotBBox, so that field must not be
	    	                	// null here.
	    	                	mAnnotPageNum = mPageNum;
	    	    	        	//Выделение mAnnot и mAnnotPageNum
	    	    	        	buildAnnotBBox();
	    	                	
	    	                	mReaderViewControl.update(mAnnot,mAnnotPageNum);		                	
	        	        	
		        		}	
		        	}
	        		catch(Exception e)
	        		{
	        			Toast.makeText(mReaderViewControl.getContext(), R.string.reader_free_text_not_added, Toast.LENGTH_LONG).show();
	        		}
	        		finally
	        		{	        			
	        			mReaderViewControl.docUnlock();
	        		}
	        		// Runs after the lock is released, whether or not an annotation was added.
	        		mReaderViewControl.waitForRendering();
	        	}
	    });
	    
        return dialog;
    }
    
	/**
	 * Builds the initial page rectangle from mPoint to the page's bottom-right corner on screen,
	 * at least 250x250 screen points. If it is too small, the top-left corner moves left or up.
	 * For example, right = 800 and mPoint.x = 700 gives x = 550. Returns null if the Rect cannot
	 * be built.
	 */
	private Rect getTextBBoxOnPage()
	{
        double[] pt_1_1 = new double[2];
        double[] pt_2_1 = new double[2];

		//Задание позиции прямоугольника на экране
		RectF rectfPage = buildPageBoundBoxOnClient(mPageNum);
				
        // mPoint is in content pixels (the scroll added); the page box and the conversion take view pixels.
        pt_1_1[0] = mPoint.x - mReaderViewControl.getScrollX();
        pt_1_1[1] = mPoint.y - mReaderViewControl.getScrollY();
        //Правый нижний угол - край страницы
        pt_2_1[0] = rectfPage.right;
        pt_2_1[1] = rectfPage.bottom;
		
		//Предупреждение слишком малой ширины и высоты аннотации на экране
	    int MINIMUM_WIDTH=250;
	    int MINIMUM_HEIGHT=250;
		
		if(pt_2_1[0] - pt_1_1[0]<MINIMUM_WIDTH)
		{
			pt_1_1[0] = pt_2_1[0]-MINIMUM_WIDTH;
		}

		if(pt_2_1[1] - pt_1_1[1]<MINIMUM_HEIGHT)
		{
			pt_1_1[1] = pt_2_1[1]-MINIMUM_HEIGHT;
		}

		double[] pt_1_2 = mReaderViewControl.convScreenPtToPagePt(pt_1_1[0], pt_1_1[1], mPageNum);
		double[] pt_2_2 = mReaderViewControl.convScreenPtToPagePt(pt_2_1[0], pt_2_1[1], mPageNum);

		Rect new_rect = null;
		try
		{
			new_rect = new Rect(pt_1_2[0], pt_1_2[1], pt_2_2[0], pt_2_2[1]);
		}
		catch(Exception e)
		{
		}
		return new_rect;
	}


	/**
	 * Returns bound box of page view on client
	 * @param page_num - number of page for calculations
	 * @return
	 * 		RectF - if no errors
	 * 	null - otherwise
	 * */
	protected RectF buildPageBoundBoxOnClient(int page_num)
	{
		// Returns null for page numbers below 1 or a missing page. If conversion fails after the
		// RectF is created, the result is an empty RectF rather than null.
		RectF rectf = null;
		if(page_num>=1)
		{
			try
			{
				// The read lock pairs with docUnlockRead in finally.
				mReaderViewControl.docLockRead();
				
				//Get unrotated PDF boundaries
				Page page = mReaderViewControl.getDoc().getPage(page_num);
				if(page!=null)
				{	
					rectf = new RectF();
					Rect page_rc_orig = page.getCropBox();			

					double x1 = page_rc_orig.getX1();
					double y1 = page_rc_orig.getY1();
					double x2 = page_rc_orig.getX2();
					double y2 = page_rc_orig.getY2();

					//Convert PDF page boundaries to unrotated By convPagePtToScreenPt() method page coordinates
					//and get all points
					double[] pt_1 = mReaderViewControl.convPagePtToScreenPt(x1,y1,page_num);
					// All four crop-box corners are converted, because under rotation any of them
					// can become a screen extreme.
					double[] pt_2 = mReaderViewControl.convPagePtToScreenPt(x2,y1,page_num);
					double[] pt_3 = mReaderViewControl.convPagePtToScreenPt(x2,y2,page_num);
					double[] pt_4 = mReaderViewControl.convPagePtToScreenPt(x1,y2,page_num);

					//Get max and mins for all points and that us PDF page boundaries but in 
					//unrotated page coordinates
					double x1_min = Math.min(Math.min(Math.min(pt_1[0], pt_2[0]),pt_3[0]),pt_4[0]);
					double x2_max = Math.max(Math.max(Math.max(pt_1[0], pt_2[0]),pt_3[0]),pt_4[0]);
					double y1_min = Math.min(Math.min(Math.min(pt_1[1], pt_2[1]),pt_3[1]),pt_4[1]);
					double y2_max = Math.max(Math.max(Math.max(pt_1[1], pt_2[1]),pt_3[1]),pt_4[1]);

					rectf = new RectF();
					// In view pixels, as convPagePtToScreenPt gives them (the scroll is taken off).
					rectf.set((float)(x1_min), (float)(y1_min),(float)(x2_max), (float)(y2_max));
				}
			}
			catch(Exception e)
			{	
			}
			finally
			{
				mReaderViewControl.docUnlockRead();
			}
		}
		return rectf;
	}

	//Объединение двух прямоугольников
    private Rect getRectUnion(Rect rc1, Rect rc2)
    {
    	// Returns the smallest rectangle covering both inputs, or null on PDFNetException. Inputs
    	// must be normalized (x1 <= x2, y1 <= y2). For example, (0,0,10,10) and (5,-5,20,8) give
    	// (0,-5,20,10).
    	Rect rc_res = null;
        try
        {
        	rc_res = new Rect();
			rc_res.setX1(Math.min(rc1.getX1(),rc2.getX1()));
			rc_res.setY1(Math.min(rc1.getY1(),rc2.getY1()));
			rc_res.setX2(Math.max(rc1.getX2(),rc2.getX2()));
			rc_res.setY2(Math.max(rc1.getY2(),rc2.getY2()));
        }
        catch(PDFNetException e)
        {        	
        }
        return rc_res;
    }
    
	//Выделение BBox аннотации
	protected void buildAnnotBBox()
	{
    	if(mAnnot != null)	         
		{	    		
    		// The box is zeroed first, so if reading the rectangle fails it stays (0,0,0,0). It
    		// holds page coordinates, not screen coordinates.
    		mAnnotBBox.set(0, 0, 0, 0);
    		
    		try
    		{
                Rect annotRect = mAnnot.getRect();
                mAnnotBBox.set((float)annotRect.getX1(), (float)annotRect.getY1(), (float)annotRect.getX2(), (float)annotRect.getY2());
    		}
    		catch(Exception e)
    		{    		    
    		}	
		}
	}
}
