/*
 * The flow kinds a request can name; only card is defined.
 */
package constants

enum class FlowType {
    CARD
}
