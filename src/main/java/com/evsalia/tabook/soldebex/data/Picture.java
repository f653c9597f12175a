/*
 * Picture enrichment whose images come from parallel "pictures", "description" and "title" arrays
 * in the action JSON. More than one image gives an auto-scrolling pager, one image gives a
 * stretched ImageView, and none gives no inline view. The popup view reuses the inline view with
 * the caller's layout params. The pager gets its adapter only in initializeView, which fetches the
 * images back from this Picture.
 */
package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsalia.tabook.soldebex.reader.AutoScrollViewPager;
import com.evsalia.tabook.soldebex.reader.InlineImagePagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Class represents picture fields on a publication page
*/
public class Picture extends AbstractEnrichment  implements  PopupEnrichment  {
	
	private boolean isPopupVisible;
	private Integer popup_Height, popup_Width;
	private List<EnrichmentImage> images;

	@Override
	void setTitleAndDescription(JSONObject action){
				
		// Called from the superclass constructor before this class's field initializers run, so
		// images is still null here and must be created. parent_publication is already set at this
		// point.
		if(this.images == null)
			this.images = new ArrayList<EnrichmentImage>();
	
		boolean pictureContainsGallery = action.has("pictures");
		
			try {
			
				// Without a "pictures" key the list stays empty. Title and description stay null,
				// because this override does not set them.
				if(pictureContainsGallery){
					JSONArray pictures = action.getJSONArray("pictures");
					for(int i=0; i < pictures.length(); i++){
						String filename = pictures.getString(i);
						// The arrays are matched by index, so pictures[1] takes description[1] and
						// title[1]. A shorter description or title array throws JSONException,
						// which ends the loop and keeps the images added so far.
						String description = action.getJSONArray("description").getString(i);
						String title = action.getJSONArray("title").getString(i);
						images.add(new EnrichmentImage(new File(parent_publication.getDirectory(), "pictures/"+filename), description, title));
					}	
				}
			} catch (JSONException e) {
		
				e.printStackTrace();
			}
			
		
	}
	
	public Picture(Integer id, JSONObject jsonEnrichment, JSONObject action,Publication parent) {
		super(id,jsonEnrichment,action,parent);
		// These two values are cast straight to Integer rather than parsed from strings, so
		// getValue must return Integer objects for them.
		this.popup_Height= (Integer) getValue("popup_height", action);
		this.popup_Width= (Integer) getValue("popup_width", action);
	}
	
	public Integer getPopup_Width() {
		return popup_Width;
	}
	
	public Integer getPopup_Height() {
		return popup_Height;
	}
	
	
	public List<EnrichmentImage> getImages(){
		return images;
	}
	
	public EnrichmentImage getImage(){
		// An empty list gives null, which getInlineView turns into a null view.
		return (images.size() > 0 ? images.get(0) : null);
	}
	
	/**
	 * Generate an inline view for a picture which is bound 
	 * by the viewport or the printscreen
	 */
	@Override
	public View getInlineView(Context context, ViewGroup.LayoutParams layoutParams) {	
		
		View view = null;
		if(getImages().size() > 1){
			
			
			// The pager is returned without an adapter. Callers must pass it to initializeView
			// before it can show pages.
			AutoScrollViewPager pager = new AutoScrollViewPager(context);
			view = pager;
			 	 
		     pager.setInterval(5000);
		     pager.startAutoScroll();
		     pager.setScrollDurationFactor(5);
		} else{
			EnrichmentImage img = getImage();
			if(img == null)
				return null;
			else{
				ImageView imgView = new ImageView(context);
				view = imgView;
				if(img.getFilename().exists()){
					imgView.setImageBitmap(BitmapFactory.decodeFile(img.getFilename().getAbsolutePath()));
				} else {
					// A missing file only logs, so the ImageView is still returned, empty.
					Log.d("InlineImagePager", "image does not exist: "+img.getFilename());
				}
				
				// FIT_XY stretches the bitmap to the view's bounds without keeping its aspect
				// ratio.
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
		return view;
	}
		
	
	//get an imageview on top of the original page
	@Override
	public View getView(Context context, ViewGroup.LayoutParams layoutParams) {
		// Reuses the inline view and applies the caller's layout params. Without images the popup
		// shows an empty ImageView, as it does for a missing file.
		View v = getInlineView(context, layoutParams);
		if(v == null)
			v = new ImageView(context);
		v.setLayoutParams(layoutParams);
		
		// Only the pager needs setup here. The adapter check in initializeView makes a second call
		// harmless.
		if(v instanceof ViewPager)
			initializeView(v);

		return v;
	}
	
	@Override
	public void close(View view){
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evsalia.tabook.soldebex.data.AbstractEnrichment#initializeView(android.view.View)
	 */
	public void initializeView(View view){
		if(view instanceof ViewPager){
			ViewPager pg = (ViewPager) view;
			// The adapter is attached only once, so repeated calls keep the existing adapter and
			// its position.
			if(pg.getAdapter() == null){
				InlineImagePagerAdapter pagerAdapter = new InlineImagePagerAdapter(view.getContext(),this);
				pg.setAdapter(pagerAdapter);
			}
		}
	}

}
