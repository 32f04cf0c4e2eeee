/*
 * Wraps text in a SpannableString that draws its whole length in a given Typeface, with subpixel
 * text positioning turned on. Typefaces are shared through a static LRU cache keyed by their
 * toString value.
 */
package com.ixretra.visionmobile.utility;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.collection.LruCache;

public class TypefaceString extends SpannableString {
    /** An <code>LruCache</code> for previously loaded typefaces. */
    private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);
    public TypefaceString(CharSequence text, Typeface typeface) {
        super(text);
        // The span covers index 0 to length(), so the typeface applies to all of the text.
        setSpan(new TypefaceSpan(typeface), 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private class TypefaceSpan extends MetricAffectingSpan {
        private Typeface mTypeface;
        /**
         * Load the {@link Typeface} from the cache, or store it there, and apply to a {@link Spannable}.
         */
        public TypefaceSpan(Typeface typeface) {
            // If a typeface with the same toString is already cached, that cached instance is used
            // instead of the argument.
            mTypeface = sTypefaceCache.get(typeface.toString());
            if (mTypeface == null) {
                mTypeface = typeface;
                sTypefaceCache.put(typeface.toString(), mTypeface);
            }
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(mTypeface);
            // OR-ing the flag keeps the paint's existing flags. The same work is done in both
            // overrides so that measuring and drawing agree.
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(mTypeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
