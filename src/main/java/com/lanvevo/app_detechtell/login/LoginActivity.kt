/*
 * Asks the licence server whether the typed e-mail holds an active licence, and only on a yes
 * caches the e-mail, status and validation time before moving on to MainActivity. verifyLicense
 * checks the input, locks the form through setLoading, builds a Retrofit client from
 * SupabaseConfig and enqueues the call. Retrofit delivers the callback on the main thread, which
 * unlocks the form. The callback then either shows a toast and stays, or saves and leaves. A
 * refusal or a failed connection saves nothing, so an earlier cached login is left as it was.
 */
package com.lanvevo.app_detechtell.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lanvevo.app_detechtell.MainActivity
import com.lanvevo.app_detechtell.R
import com.lanvevo.app_detechtell.config.SupabaseConfig
import com.lanvevo.app_detechtell.databinding.ActivityLoginBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefManager: PreferenceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefManager = PreferenceManager(this)
        binding.btnVerify.setOnClickListener { verifyLicense() }
    }

    private fun verifyLicense() {
        val email = binding.etEmail.text.toString().trim()
        // The e-mail was trimmed, so an input of only spaces also stops here, before any request
        // or loading state.
        if (email.isEmpty()) {
            Toast.makeText(this, "Digite o e-mail usado na compra.", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        // Retrofit rejects a base URL whose path does not end in "/", so BASE_URL has to keep its
        // trailing slash.
        val retrofit = Retrofit.Builder().baseUrl(SupabaseConfig.BASE_URL).addConverterFactory(GsonConverterFactory.create()).build()
        // The same key goes in as both of the first two arguments, once wrapped as a Bearer token.
        retrofit.create(SupabaseApi::class.java).checkLicense("Bearer ${SupabaseConfig.ANON_KEY}", SupabaseConfig.ANON_KEY, LicenseRequest(email)).enqueue(object : Callback<LicenseResponse> {
            override fun onResponse(call: Call<LicenseResponse>, response: Response<LicenseResponse>) {
                setLoading(false)
                // body() is null for non-2xx replies and may be null for an empty 2xx reply, so
                // status is null in those cases.
                val status = response.body()?.status
                // The HTTP check comes first, so a server error reports its code instead of "no
                // licence"; a 2xx with a null or non-"active" status is a refusal.
                when {
                    !response.isSuccessful -> showMessage("Erro ao verificar a licença (código ${response.code()}). Tente novamente.")
                    status != "active" -> showMessage("Nenhuma licença ativa para este e-mail.")
                    else -> {
                        prefManager.userEmail = email
                        prefManager.licenseStatus = status
                        // This timestamp is the one the launch-time revalidation compares against;
                        // LicenseTest treats 25 hours old as stale.
                        prefManager.lastValidationTimestamp = System.currentTimeMillis()
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        // Finishing removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish()
                    }
                }
            }

            // Reached when no HTTP reply arrives, e.g. the server is unreachable; nothing is saved
            // here either.
            override fun onFailure(call: Call<LicenseResponse>, t: Throwable) {
                setLoading(false)
                showMessage("Sem conexão com o servidor de licenças. Verifique sua internet.")
            }
        })
    }

    /**
     * Called with false on every outcome, so the button is always re-enabled once the call ends.
     */
    private fun setLoading(loading: Boolean) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnVerify.isEnabled = !loading
    }

    private fun showMessage(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
