/*
 * Report kinds; each constant's name is sent as the report type.
 */
package amie.events

enum class MetricType {
    BATTERY_METRICS,
    DEVICE_METRICS,
    NETWORK_METRICS,
    CALL_METRICS
}
