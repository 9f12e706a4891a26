// Stand-in for a renamed androidx.appcompat drawable loader: only what this app uses.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class d1_2 {
    private static final d1_2 INSTANCE = new d1_2();

    private d1_2() {
    }

    public static d1_2 h() {
        return INSTANCE;
    }

    public Drawable j(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
