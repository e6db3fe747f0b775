/*
 * Renders a model described by this element's attributes and text, and lets a left-button drag
 * turn it. The three internal mouse listeners add drag angles on top of the parsed attribute
 * angles. getModelSpec merges the two sets of angles. tick calls getPreview every tick, which
 * keeps the service preview in step with the current spec and marks the element dirty when the
 * spec or the preview changes. Disconnecting stops any drag and closes the preview.
 */
package io.github.lanlara.kltytonui.element;

import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.event.MouseEvent;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.init.Node;
import io.github.lanlara.kltytonui.model.ModelSpec;
import io.github.lanlara.kltytonui.registry.annotation.ElementRegister;
import io.github.lanlara.kltytonui.render.BodyRenderNodeProvider;
import io.github.lanlara.kltytonui.render.RenderNode;
import io.github.lanlara.kltytonui.spi.KuiModelRenderService;
import io.github.lanlara.kltytonui.spi.KuiServices;

import java.util.List;

@ElementRegister(Model.TAG_NAME)
public final class Model extends Element implements BodyRenderNodeProvider {
    public static final String TAG_NAME = "MODEL";
    /**
     * Each pixel of pointer travel turns the model by half a degree, so a 20 px horizontal move
     * adds 10 degrees of yaw.
     */
    private static final float DEGREES_PER_PIXEL = 0.5F;

    /**
     * The spec seen on the last getPreview call, used to detect a new source (new preview) and any
     * change at all (mark dirty); cleared on disconnect.
     */
    private ModelSpec observed;
    private KuiModelRenderService.Preview preview;
    /**
     * True only between a left-button press and a left-button release on this element.
     */
    private boolean rotating;
    private double pointerX;
    private double pointerY;
    /**
     * Accumulated drag angles, added to the attribute yaw and pitch rather than written back to
     * the attributes.
     */
    private float dragYaw;
    private float dragPitch;

    public Model(Document document) {
        super(document, TAG_NAME);
        addInternalEventListener("mousedown", this::beginRotation);
        addInternalEventListener("mousemove", this::rotate);
        addInternalEventListener("mouseup", this::endRotation);
    }

    /**
     * Reparses the attributes and text on every call. With no drag offset the parsed spec is
     * returned as is; otherwise yaw and pitch are shifted and wrapped with %, e.g. yaw 350 plus
     * drag 20 gives 370 % 360 = 10. Java's % keeps the sign, so negative sums stay negative.
     */
    public ModelSpec getModelSpec() {
        ModelSpec spec = ModelSpec.parse(getAttribute("type"), getTextContent(), getAttribute("flat"),
                getAttribute("yaw"), getAttribute("pitch"), getAttribute("roll"));
        return dragYaw == 0.0F && dragPitch == 0.0F
                ? spec
                : new ModelSpec(spec.type(), spec.source(), spec.flat(), (spec.yaw() + dragYaw) % 360.0F,
                (spec.pitch() + dragPitch) % 360.0F, spec.roll());
    }

    private void beginRotation(Event event) {
        // Presses that are not mouse events or not the left button (button 0) never start
        // rotation.
        if (!(event instanceof MouseEvent mouse) || mouse.button != 0) {
            return;
        }
        rotating = true;
        pointerX = mouse.clientX;
        pointerY = mouse.clientY;
    }

    private void rotate(Event event) {
        if (!rotating || !(event instanceof MouseEvent mouse)) {
            return;
        }
        // Deltas are taken from the previous move, not from the press, so each move adds only its
        // own travel; the stored pointer is updated even when the move is skipped below.
        double deltaX = mouse.clientX - pointerX;
        double deltaY = mouse.clientY - pointerY;
        pointerX = mouse.clientX;
        pointerY = mouse.clientY;
        // Non-finite or zero moves change no angle and mark nothing dirty.
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY) || deltaX == 0.0 && deltaY == 0.0) {
            return;
        }
        // Rightward moves raise yaw, and downward moves lower pitch: 20 px right and 10 px down
        // give yaw +10 and pitch -5.
        dragYaw = (float) ((dragYaw + deltaX * DEGREES_PER_PIXEL) % 360.0);
        dragPitch = (float) ((dragPitch - deltaY * DEGREES_PER_PIXEL) % 360.0);
        if (document != null) {
            document.markDirty(this, 1);
        }
    }

    private void endRotation(Event event) {
        // Only a left-button release ends rotation; releasing another button leaves it running.
        if (event instanceof MouseEvent mouse && mouse.button == 0) {
            rotating = false;
        }
    }

    @Override
    public String getInnerText() {
        return getTextContent();
    }

    /**
     * A new preview is created only when the source differs from the last observed spec, so
     * angle-only changes keep the existing preview; the old one is closed first.
     */
    public KuiModelRenderService.Preview getPreview() {
        ModelSpec next = getModelSpec();
        if (!next.sameSource(observed)) {
            releasePreview();
            preview = KuiServices.models().create(next);
        }
        // Any spec change, drag angles included, marks the element dirty before observed is
        // replaced.
        if (!next.equals(observed) && document != null) {
            document.markDirty(this, 1);
        }
        observed = next;
        return preview;
    }

    @Override
    public List<Element> getRenderChildren() {
        return List.of();
    }

    @Override
    public List<Element> getExistingLayoutChildren() {
        return List.of();
    }

    @Override
    public List<Node> getRenderChildNodes() {
        return List.of();
    }

    @Override
    public List<RenderNode> createBodyRenderNodes() {
        // The element background node comes first in the list, followed by the model node.
        return List.of(new RenderNode.ElementBackgroundNode(this), new RenderNode.ModelNode(this));
    }

    @Override
    public void tick() {
        // Because getPreview runs on every tick, attribute and text edits are picked up without a
        // mutation hook; a preview whose tick returns true also marks the element dirty.
        super.tick();
        KuiModelRenderService.Preview current = getPreview();
        if (current != null && current.tick() && document != null) {
            document.markDirty(this, 1);
        }
    }

    @Override
    public void onDisconnectedFromDocument() {
        // The drag is stopped, the preview is closed, and observed is forgotten, so the next
        // getPreview compares against null.
        rotating = false;
        releasePreview();
        observed = null;
    }

    private void releasePreview() {
        // The field is nulled after closing, so a second call does not close the same preview
        // again.
        if (preview != null) {
            preview.close();
        }
        preview = null;
    }
}
