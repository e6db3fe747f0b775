// Stand-in for the game's client: the client thread's task queue and the parts of the game the mods reach.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import net.minecraft.util.FrameTimer;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    /**
     * Always false here; the game sets it true on macOS.
     */
    public static final boolean f_91002_ = false;
    /** Frames drawn in the last whole second. */
    public static int f_91021_;
    private static Minecraft instance;
    private final FrameTimer frameTimer = new FrameTimer();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ResourceManager resourceManager = new ResourceManager();
    private final SkinManager skinManager = new SkinManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Window window;
    private RenderTarget mainTarget;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public final Options f_91066_ = new Options();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final Gui f_91065_ = new Gui();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    private final TextureManager textureManager = new TextureManager();
    public Screen f_91080_;
    /** The game directory; the loader may point it elsewhere. */
    public File f_91069_ = new File(".");
    /** Set by the loader while a singleplayer world runs. */
    public IntegratedServer singleplayerServer;

    /** The client is made on the thread that becomes the client thread, with the window it draws into. */
    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public Window m_91268_() {
        return window;
    }

    /** The target the game draws each frame into, made at the window's size on first use. */
    public RenderTarget m_91385_() {
        // Made on first use here; the game makes its main target at startup.
        if (mainTarget == null) mainTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_);
        return mainTarget;
    }

    public FrameTimer m_91293_() {
        return frameTimer;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Runs the task now on the client thread, else queues it for the next frame. */
    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    public boolean m_18695_() {
        return Thread.currentThread() == thread;
    }

    /** Runs the queued tasks, as the game does each frame. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public SkinManager m_91109_() {
        return skinManager;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }
}
