/*
 * Lists the stages a call session can be in, ending with Ended.
 */
package ru.galsatra.nsp.android.feature.calls

enum class CallSessionState {
    RingingRemote,
    AlertingRemote,
    WaitingLocalJoin,
    AcceptedJoined,
    Held,
    Ended,
}
