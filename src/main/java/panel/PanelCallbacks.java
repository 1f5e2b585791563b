package panel;

/** The voice recorder panel's host: told when the panel is no longer active (closed). */
public interface PanelCallbacks {
    /**
     * OverlayManager calls this with false when back closes a visible panel.
     */
    void setActive(boolean active);
}
