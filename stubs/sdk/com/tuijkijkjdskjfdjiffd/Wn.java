// Stand-in for an outside SDK's hook that the launcher activity calls from attachBaseContext (no
// registry serves it): it has no effect.
package com.tuijkijkjdskjfdjiffd;

import android.content.Context;

public class Wn {
    public static void a(Context context, Object options, int flags) {
    }
}
