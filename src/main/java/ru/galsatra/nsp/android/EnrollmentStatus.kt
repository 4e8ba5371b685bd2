/*
 * Lists the four enrollment stages an EnrollmentState can report.
 */
package ru.galsatra.nsp.android

enum class EnrollmentStatus {
    NotEnrolled,
    InProgress,
    Enrolled,
    Failed,
}
