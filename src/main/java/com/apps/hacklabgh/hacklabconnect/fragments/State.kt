/*
 * Enumerates eight states: loading, several team cases, closed registration, and error.
 */
package com.apps.hacklabgh.hacklabconnect.fragments

public enum class State {
    LOADING,
    HAS_TEAM,
    NO_TEAM,
    JOIN_TEAM,
    LEADER_TEAM,
    REGISTRATION_CLOSED_TEAM,
    REGISTRATION_CLOSED,
    ERROR
}
