package app.model.state

sealed class ScreenState {
    object Idle : ScreenState()
    object Loaded : ScreenState()

    // Equal states share the same simple class name, so hash by it.
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        // Prints just the object's own name, such as "Timeout", with no package or outer class.
        return this::class.simpleName!!
    }
}
