package versioned;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import c.n0_2;
import c.p0_2;
import c.t_2;
import c.u0_2;
import c.y0_2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@y0_2({y0_2.a_2.LIBRARY})
public final class ApiCompat {

    @u0_2(15)
    public static class Api15Impl {
        private Api15Impl() {
        }

        @t_2
        public static void getValueForDensity(@n0_2 Resources resources, int id, int density, @n0_2 TypedValue outValue, boolean resolveRefs) {
            resources.getValueForDensity(id, density, outValue, resolveRefs);
        }
    }

    @u0_2(18)
    public static class Api18Impl {
        private Api18Impl() {
        }

        @t_2
        public static void setAutoCancel(@n0_2 ObjectAnimator animator, boolean cancel) {
            animator.setAutoCancel(cancel);
        }
    }

    @u0_2(21)
    public static class Api21Impl {
        private Api21Impl() {
        }

        @n0_2
        @t_2
        public static Drawable createFromXmlInner(@n0_2 Resources resources, @n0_2 XmlPullParser parser, @n0_2 AttributeSet attrs, @p0_2 Resources.Theme theme) throws IOException, XmlPullParserException {
            return Drawable.createFromXmlInner(resources, parser, attrs, theme);
        }

        @t_2
        public static int getChangingConfigurations(@n0_2 TypedArray array) {
            return array.getChangingConfigurations();
        }

        @t_2
        public static void inflateDrawable(@n0_2 Drawable drawable, @n0_2 Resources resources, @n0_2 XmlPullParser parser, @n0_2 AttributeSet attrs, @p0_2 Resources.Theme theme) throws IOException, XmlPullParserException {
            drawable.inflate(resources, parser, attrs, theme);
        }
    }

    private ApiCompat() {
    }
}
