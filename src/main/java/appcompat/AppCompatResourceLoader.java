package appcompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.d1_2;
import androidx.core.content.ContextCompat;

import c.n0_2;
import c.n_2;
import c.p0_2;
import c.u_2;

@SuppressLint({"RestrictedAPI"})
public final class AppCompatResourceLoader {
    private AppCompatResourceLoader() {
    }

    public static ColorStateList getColorStateList(@n0_2 Context context, @n_2 int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    @p0_2
    public static Drawable getDrawable(@n0_2 Context context, @u_2 int resId) {
        return d1_2.h().j(context, resId);
    }
}
