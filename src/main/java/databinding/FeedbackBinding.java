package databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenrivel.base.viewmodel.UserFeedbackViewModel;

import resources.R;

/**
 * Binding of res/layout/activity_feedback.xml, written as the data-binding compiler generates it:
 * the views with ids, the viewModel variable, and the two-way bindings messageInput =
 * viewModel.message and contactInput = viewModel.contact (typing sets the LiveData; a new value
 * sets the text, following the lifecycle owner when there is one).
 */
public class FeedbackBinding extends ViewDataBinding {

    public final Button closeButton;
    public final EditText contactInput;
    public final EditText messageInput;
    public final Button submitButton;

    private UserFeedbackViewModel mViewModel;

    /**
     * The text watchers are added once, here. Edits made before a view model is set are not
     * stored.
     */
    public FeedbackBinding(View root) {
        closeButton = root.findViewById(R.id.closeButton);
        contactInput = root.findViewById(R.id.contactInput);
        messageInput = root.findViewById(R.id.messageInput);
        submitButton = root.findViewById(R.id.submitButton);
        listen(messageInput);
        listen(contactInput);
    }

    public void setViewModel(UserFeedbackViewModel viewModel) {
        mViewModel = viewModel;
        // Setting the view model runs the bindings at once.
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        if (mViewModel == null) {
            return;
        }
        bind(messageInput, mViewModel.getMessage());
        bind(contactInput, mViewModel.getContact());
    }

    private MutableLiveData<String> field(EditText input) {
        // Only messageInput and contactInput are listened to; any other input maps to contact.
        return input == messageInput ? mViewModel.getMessage() : mViewModel.getContact();
    }

    /** View to model: each edit sets the bound LiveData. */
    private void listen(EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) {
                    // Typing sets the LiveData, whose observer then calls setText; the equality
                    // check there ends the loop.
                    field(input).setValue(s.toString());
                }
            }
        });
    }

    /** Model to view. */
    private void bind(EditText input, LiveData<String> value) {
        if (getLifecycleOwner() != null) {
            value.observe(getLifecycleOwner(), text -> setText(input, text));
        } else {
            // Without a lifecycle owner, the current value is copied once and later changes do not
            // reach the view.
            setText(input, value.getValue());
        }
    }

    private static void setText(EditText input, String text) {
        // Text equal to what is shown is not set again. This prevents an echo loop and keeps the
        // cursor where it is. TextUtils.equals also handles null.
        if (!TextUtils.equals(text, input.getText())) {
            input.setText(text);
        }
    }
}
