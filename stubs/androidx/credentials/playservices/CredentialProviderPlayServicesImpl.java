/*
 * Stand-in for the Google Play services credential provider behind androidx.credentials
 * (androidx.credentials:credentials-play-services-auth, class
 * androidx.credentials.playservices.CredentialProviderPlayServicesImpl), which cannot run
 * without Play services. The real androidx.credentials CredentialManager finds it through the
 * manifest meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" and calls it like the real
 * provider. It answers a Sign in with Google request with a GoogleIdTokenCredential of one
 * stand-in Google account, without showing an account picker.
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Credential provider with one signed-in Google account (changeable with
 * {@link #setAccount(String, String)}).
 */
public final class CredentialProviderPlayServicesImpl implements CredentialProvider {

    private static volatile String accountEmail = "tester@example.com";
    private static volatile String accountName = "Tester";

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    /**
     * Sets the Google account the provider signs in with; null email = no account (requests then
     * fail with NoCredentialException).
     */
    public static void setAccount(String email, String displayName) {
        accountEmail = email;
        accountName = displayName;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true here, with no Play services check, unlike the library provider, which
        // reports whether Google Play services is usable on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        boolean google = false;
        for (CredentialOption option : request.getCredentialOptions()) {
            String type = option.getType();
            google |= GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(type)
                    || GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(type);
        }
        final String email = accountEmail;
        if (!google || email == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
            return;
        }
        final GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken("google-id-token." + email)
                .setDisplayName(accountName)
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            final CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Every create request fails here, while the library provider can create password and
        // passkey credentials through Play services.
        executor.execute(() -> callback.onError(
                new CreateCredentialUnsupportedException("Creating credentials is not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing any sign-in state, unlike the library provider, which
        // signs out of Play services.
        executor.execute(() -> callback.onResult(null));
    }
}
