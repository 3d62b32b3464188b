// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: the client the requests go through, built with a_2 and
// connected with c(). It keeps the context the stand-in credential store lives in.
package b.b.a.b.d.u;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class k {
    public interface b_2 {
        void a(Bundle bundle);

        void a(int cause);
    }

    public interface c {
        void a(b.b.a.b.d.c result);
    }

    public final Context context;
    public boolean connected = false;
    private final List<b_2> callbacks;

    k(Context context, List<b_2> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void c() {
        connected = true;
        for (b_2 callback : callbacks) callback.a((Bundle) null);
    }

    public static class a_2 {
        private final Context context;
        private final List<b_2> callbacks = new ArrayList<b_2>();

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(b.b.a.b.b.l.a_2 api) {
            return this;
        }

        public a_2 a(b_2 callback) {
            callbacks.add(callback);
            return this;
        }

        public a_2 a(c listener) {
            return this;
        }

        public a_2 a(FragmentActivity activity, c listener) {
            return this;
        }

        public k a() {
            return new k(context.getApplicationContext(), callbacks);
        }
    }
}
