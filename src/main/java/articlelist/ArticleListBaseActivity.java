/*
 * Connects ArticleListActivity to Hilt. The constructor registers a listener, so inject() runs as
 * soon as a context is available. inject() reaches ArticleListInjector through an
 * ActivityComponentManager that is created lazily and at most once. onCreate takes the
 * SavedStateHandleHolder from that same manager, and onDestroy clears it.
 */
package articlelist;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import dk.jp.android.features.articleList.ArticleListActivity;

import base.KeyboardHelper;

import androidx.activity.contextaware.OnContextAvailableListener;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class ArticleListBaseActivity
        extends KeyboardHelper
        implements GeneratedComponentManager<Object> {
    public SavedStateHandleHolder savedStateHandleHolder;

    /**
     * This is volatile so that the unlocked null check in getComponentManager sees a manager that
     * another thread has fully built.
     */
    public volatile ActivityComponentManager componentManager;

    public final Object componentManagerLock = new Object();

    public boolean injected = false;

    public ArticleListBaseActivity() {
        // Registering in the constructor puts the listener in place before the activity gets its
        // context, so injection starts when the context arrives.
        addInjectionListener();
    }

    public final void addInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                ArticleListBaseActivity.this.inject();
            }
        });
    }

    public final ActivityComponentManager getComponentManager() {
        if (componentManager == null) {
            // This is double-checked locking. The second null check inside the lock stops two
            // threads that both saw null from each creating a manager.
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    public ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    public final void initSavedStateHandleHolder() {
        // The holder is only set up when the application implements GeneratedComponentManager. Otherwise it stays
        // null.
        if (getApplication() instanceof GeneratedComponentManager) {
            savedStateHandleHolder = getComponentManager().getSavedStateHandleHolder();
            if (savedStateHandleHolder.isInvalid()) {
                savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    public void inject() {
        // Inject only once, also on reentrant calls
        if (!injected) {
            // The flag is set before the call, so if injection throws, the activity still counts
            // as injected. The cast below needs this object to be an ArticleListActivity; any
            // other subclass throws ClassCastException.
            injected = true;
            ((ArticleListInjector) generatedComponent())
                    .inject((ArticleListActivity) UnsafeCasts
                            .unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's DefaultViewModelFactories wraps super's factory, so this activity's ViewModels
        // are created through it.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // savedStateHandleHolder is null when initSavedStateHandleHolder skipped setup.
        if (savedStateHandleHolder != null) {
            savedStateHandleHolder.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSavedStateHandleHolder();
    }
}
