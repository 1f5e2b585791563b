// Stand-in for androidx.databinding.ViewDataBinding (data binding runtime, not served): the base of
// a layout's binding class, holding the lifecycle owner that bound LiveData follows; setting the
// owner runs the bindings again.
package androidx.databinding;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {

    private LifecycleOwner lifecycleOwner;

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        executeBindings();
    }

    /** Copies the bound values into the views (and starts following LiveData once there is an owner). */
    protected abstract void executeBindings();
}
