// Stand-in for Firebase Auth (com.google.firebase.auth), written for this project.
// No sign-in service is rebuilt: every sign-in answers with a failed task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Always returns a failed task: sign-in is not available here. */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(new UnsupportedOperationException("Sign-in is not available here"));
    }
}
