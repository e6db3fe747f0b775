package io.github.lanlara.kltytonui.event;

public class MouseEvent extends Event {
    public final int button;
    public final double clientX;
    public final double clientY;

    /** mouseenter and mouseleave stay on their element; every other mouse event bubbles. */
    public MouseEvent(String type, int button, double clientX, double clientY) {
        // A null type throws here.
        super(type, !type.equals("mouseenter") && !type.equals("mouseleave"));
        this.button = button;
        this.clientX = clientX;
        this.clientY = clientY;
    }
}
