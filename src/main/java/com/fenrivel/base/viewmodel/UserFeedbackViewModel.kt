package com.fenrivel.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenrivel.base.requests.api.RetrofitClient
import logging.Logger2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import session.UserSessionHolder

/**
 * The feedback form's state: the message and contact that the form binds two-way, sent to the
 * game server. The send is enqueued on Retrofit's own threads, so it outlives this view model.
 */
class UserFeedbackViewModel : ViewModel() {
    /**
     * Both start as "", so a field the user never touched is sent as an empty string.
     */
    val message = MutableLiveData("")
    val contact = MutableLiveData("")

    /**
     * The result is only logged. The form gets no answer, and the fields are not cleared after a
     * send.
     */
    fun sendFeedback() {
        RetrofitClient.api().feedback(UserSessionHolder.accessToken(), message.value, contact.value).enqueue(
            object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    Logger2.log(this@UserFeedbackViewModel, "Feedback sent. Response: ${response.code()}", true)
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Logger2.log(this@UserFeedbackViewModel, "Failed sending feedback. Error: ${t.message}", true)
                }
            }
        )
    }
}
