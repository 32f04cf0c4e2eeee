/*
 * Base for collapsible sections: a vertical LinearLayout holding a RowHeader at the top and a
 * child area beneath it. A click on the header button flips the header state and then calls
 * expandMe, which subclasses override to add rows, or minimizeMe, which removes them. The header
 * is created in the constructor before any subclass init runs, so subclasses can use it at once.
 * Fonts come through a weakly held FontSetter that may be cleared at any time.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.HeaderModel;

import java.lang.ref.WeakReference;

public abstract class ExpandableLayout  extends LinearLayout implements View.OnClickListener{
	
	protected RowHeader header ;
	protected LinearLayout childarea;
	/**
	 * Held weakly, so get() can return null; callers check that before applying fonts.
	 */
	protected WeakReference<FontSetter> fontSetter;
	
	private static final String TAG = "ExpandableLayout";
	
	@SuppressWarnings("unused")
	public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	
	
	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public ExpandableLayout(Context context) {
		super(context);
		init(context);

	}
	
	private void init(Context c){ 
		this.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		header = new RowHeader(c);
		
		header.getButton().setOnClickListener(this);
		addView(header.getLl(),layoutParams);
		
		childarea = new LinearLayout(c);
		childarea.setOrientation(LinearLayout.VERTICAL);
		addView(childarea,layoutParams);
	}
	
	public void setHeaderModel(HeaderModel hm){
		header.setHeaderModel(hm);
	}
	
	protected void setExpandEnabled(boolean enabled){
		// INVISIBLE, not GONE, keeps the button's space, so the header layout does not shift when
		// expansion is turned off.
		if(enabled==true){
			header.getButton().setVisibility(View.VISIBLE);
		}else{
			header.getButton().setVisibility(View.INVISIBLE);
		} 
		header.getButton().setEnabled(enabled);
	}
	
	public void setFontSetter(FontSetter fs){
		fontSetter = new WeakReference<FontSetter>(fs);
		setHeaderTextsFont();
	}
	
	public void setChildrenTextsFont() {
	}
    private void setHeaderTextsFont() {
    	if (fontSetter.get() != null) {
            header.setTextViewsFonts(fontSetter.get());
        }
	}
	
    protected void animIn(ViewGroup group) {
    	AnimationSet set = new AnimationSet(true);
    	
    	Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    	fadeIn.setDuration(100);
    	set.addAnimation(fadeIn);
    	
	    // Slides each row down from one of its own heights above its final place (from -1.0 to 0.0
	    // relative to itself).
	    Animation slideIn = new TranslateAnimation(
	        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	    slideIn.setDuration(250);
	    set.addAnimation(slideIn);

	    // The delay is a fraction of the animation duration: with the 250 ms slide, each child
	    // starts about 62 ms after the one before it.
	    LayoutAnimationController controller = new LayoutAnimationController(
	        set, 0.25f);
	

	    group.setLayoutAnimation(controller);
    }


	@Override
	public void onClick(View v) {
		 
		if(header.getButton()==v){
			// The state is flipped first, so isExpanded already gives the new state when choosing
			// between expand and collapse.
			header.switchExpand();
			if(header.isExpanded()){
				expandMe();
			}else{
				minimizeMe();
			}
		}
	}

	/**
	 * Clears the rows only if currently expanded, then resets the header, so it can be called
	 * safely on a collapsed section.
	 */
	public void setminimized(){
		if(header.isExpanded()){
			minimizeMe();
		}
		header.setMinimized();

	}

	protected void expandMe(){

	}
	
	protected void minimizeMe(){
		// Removes from the last index down, so removing one view does not shift the indices still
		// to be visited.
		for (int i=childarea.getChildCount() - 1;i >= 0 ;i--) {
			childarea.removeViewAt(i);

		}
		
	}

    public void setLoading(boolean loading) {
        header.setLoading(loading);

    }


}
