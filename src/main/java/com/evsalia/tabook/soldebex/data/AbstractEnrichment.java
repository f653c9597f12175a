/*
 * Base for the enrichments placed on a publication page, built from two JSON objects: placement,
 * size, icon and page fields come from jsonEnrichment, while title, description and original_id
 * come from action. The view and execute hooks are defaults that subclasses override; here they
 * return null or do nothing, so callers must accept a null view. persistViewState and
 * restoreViewState set and clear isPersisted, which subclasses can read to tell whether a state is
 * already saved.
 */
package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEnrichment extends PublicationEntity {
	protected Integer id;
	protected Integer enrichment_id;
	protected Publication parent_publication;
	protected Integer offsetX, offsetY;
	protected Integer inlineWidth, inlineHeight;
	protected Integer iconWidth, iconHeight;
	protected boolean isIconTransparent;
	protected boolean isInline;
	protected Integer page_number;
	protected String title, description;
	protected boolean isPersisted;
	protected Integer original_id;
	
	public Integer getOffsetX() {
		return offsetX;
	}

	public Integer getOffsetY() {
		return offsetY;
	}

	public Integer getInlineWidth() {
		return inlineWidth;
	}

	public Integer getInlineHeight() {
		return inlineHeight;
	}

	public Integer getIconWidth() {
		return iconWidth;
	}

	public Integer getIconHeight() {
		return iconHeight;
	}

	public boolean isIconTransparent() {
		return isIconTransparent;
	}

	public boolean isInline() {
		return isInline;
	}

	public Integer getId() {
		return id;
	}

	public Integer getEnrichment_id() {
		return enrichment_id;
	}

	public Integer getPage_number() {
		return page_number;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	public Integer getOriginal_id() {
		return original_id;
	}

	public Publication getParent_publication() {
		return parent_publication;
	}

	/**
	 * Create a new Enrichment entity
	 * @param id
	 *            The id of the enrichment
	 */
	public AbstractEnrichment(Integer id,JSONObject jsonEnrichment,JSONObject action, Publication parent) {
		this.id = id;
		// Each numeric field is cast to String and then parsed, so "12" gives 12, while a value
		// like "12px" or a non-String value makes the constructor throw.
		this.enrichment_id= Integer.parseInt( (String) super.getValue("enrichment_id", jsonEnrichment));
		this.parent_publication = parent;
		this.offsetX = Integer.parseInt((String) super.getValue("p_x", jsonEnrichment));
		this.offsetY = Integer.parseInt((String) super.getValue("p_y", jsonEnrichment));
		this.inlineWidth = Integer.parseInt((String) super.getValue("p_inline_width", jsonEnrichment));
		this.inlineHeight = Integer.parseInt((String) super.getValue("p_inline_height", jsonEnrichment));
		this.iconWidth = Integer.parseInt((String) super.getValue("icon_width", jsonEnrichment));
		this.iconHeight = Integer.parseInt((String) super.getValue("icon_height", jsonEnrichment));
		this.page_number = Integer.parseInt((String) super.getValue("page_number", jsonEnrichment));
		this.isIconTransparent = super.getBoolean("icon_transparent", jsonEnrichment);
		this.isInline = super.getBoolean("is_inline", jsonEnrichment);
		// Runs after parent_publication is assigned because subclasses may override
		// setTitleAndDescription and need it (Picture resolves image files against the publication
		// directory). The override runs before the subclass's own field initializers and
		// constructor body.
		setTitleAndDescription(action);
		this.original_id = Integer.parseInt( (String) super.getValue("original_id", action));

	}
	
	void setTitleAndDescription(JSONObject action){
		try {
			// Only the first element of each array is used. Description is read first, so a
			// missing description array also leaves title null, since the exception skips the
			// second line.
			this.description = action.getJSONArray("description").getString(0);
			this.title = action.getJSONArray("title").getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public View getView(Context context, ViewGroup.LayoutParams layoutParams) {
		return null;
	};

	public View getInlineView(Context context, ViewGroup.LayoutParams layoutParams){
		return null; 
	}
	
	public View execute(Context context, View fromLayer, ReaderViewControl readerControl, View pressedEnrichmentButton){
		return null; 
	}
	
	public void initializeView(View view){}
	
	public void persistViewState(View view){
		// Marks that a state was saved. Audio checks this flag to skip repeated persists, and
		// restoreViewState clears it so the next persist records again.
		isPersisted = true;
	}
	
	public void restoreViewState(View view){
		isPersisted = false;
	}
	
	public void executePopup(Context context, View layerToClick) {
		
	}
	
}
