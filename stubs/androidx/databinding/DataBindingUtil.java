// Stand-in for androidx.databinding.DataBindingUtil (data binding runtime, not served): sets an
// activity's content from a binding layout and builds that layout's binding class. Without the
// binding compiler's mapper, the layout's root view names its binding class in android:tag; the
// class is built with its (View root) constructor.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        Object bindingClass = root.getTag();
        if (bindingClass == null) {
            throw new IllegalArgumentException("Layout " + activity.getResources().getResourceName(layoutId)
                    + " is not a binding layout: its root has no binding class tag");
        }
        try {
            // The real library builds bindings through its generated mapper, not by reflection on
            // a tag.
            return (T) Class.forName(bindingClass.toString()).getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build binding " + bindingClass, e);
        }
    }
}
