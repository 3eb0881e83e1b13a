package articlelist;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import dk.jp.android.features.articleList.ArticleListActivity;

import base.KeyboardHelper;

import kh.g_2;

public abstract class ArticleListBaseActivity
        extends KeyboardHelper
        implements mh.b_2 {
    public g_2 bridge;

    /**
     * volatile is needed so the double-checked lazy init in getComponentManager publishes a fully
     * built instance to other threads.
     */
    public volatile kh.a_2 componentManager;

    public final Object componentLock = new Object();

    public boolean injected = false;

    /**
     * Registering in the constructor makes injection run when the context becomes available,
     * before onCreate's body uses injected fields.
     */
    public ArticleListBaseActivity() {
        addInjectionListener();
    }

    public final void addInjectionListener() {
        addOnContextAvailableListener(new e.b_2() {
            @Override
            public void a(Context context) {
                ArticleListBaseActivity.this.inject();
            }
        });
    }

    public final kh.a_2 getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                // The second check inside the lock keeps two racing threads from creating two
                // managers.
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    public kh.a_2 createComponentManager() {
        return new kh.a_2(this);
    }

    public final void initBridge() {
        // The bridge is only set up when the application implements mh.b_2. Otherwise it stays
        // null.
        if (getApplication() instanceof mh.b_2) {
            bridge = getComponentManager().b();
            if (bridge.b()) {
                bridge.c(getDefaultViewModelCreationExtras());
            }
        }
    }

    @Override
    public final Object h() {
        return getComponentManager().h();
    }

    public void inject() {
        // Inject only once, also on reentrant calls
        if (!injected) {
            injected = true;
            ((ArticleListInjector) h())
                    .inject((ArticleListActivity) mh.d_2
                            .a(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return jh.a_2.a(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bridge is null when initBridge skipped setup.
        if (bridge != null) {
            bridge.a();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBridge();
    }
}
