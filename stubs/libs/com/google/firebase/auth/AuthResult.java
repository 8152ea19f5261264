// Stand-in for Firebase Auth (com.google.firebase.auth), written for this project.
// The result of a sign-in; the stand-in never produces one, since every sign-in fails.
package com.google.firebase.auth;

public interface AuthResult {
}
