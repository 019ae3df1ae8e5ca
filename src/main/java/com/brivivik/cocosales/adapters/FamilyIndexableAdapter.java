/*
 * Supplies a list adapter of strings that also acts as an Android section indexer over a fixed
 * alphabet of "#" followed by letters that include Ñ. The indexer jumps from a section to the
 * first item whose leading character matches it, and falls back to earlier sections when none
 * does. Every item must be a non-empty string, since only its first character is read.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.brivivik.cocosales.util.StringMatcher;

import java.util.List;

public class FamilyIndexableAdapter extends ArrayAdapter<String> implements SectionIndexer {
	
	/**
	 * Section index s maps to character s of this string, so section 0 is "#" and section 15 is
	 * "Ñ".
	 */
	private String mSections = "#ABCDEFGHIJKLMNÑOPQRSTUVWXYZ";

	public FamilyIndexableAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		  // Falls back to earlier sections until one has a matching item; section 0 ("#") matches digits.
		  for(int s=sectionIndex;s>=0;s--){
		    // Items are scanned in list order, so the first match in adapter order wins, as judged
		    // by StringMatcher.match. For example, asking for "C" when there are no C items but
		    // some B items returns the position of the first B item.
		    for(int p=0;p<this.getCount();p++){
		      if(s==0){
		        for(int x=0;x<=9;x++){
		          if(StringMatcher.match(String.valueOf(getItem(p).charAt(0)), String.valueOf(x)))
		            return p;
		        }
		      }else{
		        if(StringMatcher.match(String.valueOf(getItem(p).charAt(0)), String.valueOf(mSections.charAt(s))))
		          return p;
		      }
		    }
		  }
		  // Reached only when no section from the requested one down to "#" has a matching item,
		  // which includes an empty list.
		  return 0;
	}

	@Override
	public Object[] getSections() {
		// Builds one single-character string per section character, in the same order that
		// getPositionForSection uses.
		String[] sections = new String[mSections.length()];
	    for (int i = 0; i < mSections.length(); i++)
	      sections[i] = String.valueOf(mSections.charAt(i));
	    return sections;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

}
