/*
 * Acts as a screen that holds two widget lists, regular and floating. paint fills the display with
 * the background colour or image, then draws the regular widgets in list order and the floating
 * widgets from last to first, each translated to its position. updateWidgets ticks them in the
 * same order and reports whether any changed. Adding or removing a widget sets or clears its owner
 * reference, recursively through WidgetContainer children.
 */
package unnamed;

public class WidgetContainer2 {

   private ObjectList widgets;          //控件列表
   ObjectList floatingWidgets;          //浮动控件列表
   private Widget focusedWidget;
   private Widget pressedWidget;
   private int backgroundColor;
   private boolean needsRedraw;
   private int offsetX;
   private int offsetY;
   private boolean locked;
   private Picture backgroundImage;    //背景图，每次重绘时直接绘制
   /**
    * Selects how backgroundImage is drawn: 4097 and 4098 centre it, 4099 tiles it, and for 4098
    * setBackground sizes the image to the display.
    */
   private int backgroundMode;
   private KeyHandler keyHandler;

   private int preferredHeight = 30;
   private boolean enabled;
   private boolean active = true;
   public boolean interactive = true;
   public boolean focusable = true;
   public boolean pressed = false;
   boolean ignoreInput = false;

   public WidgetContainer2(int unused) {
      this.widgets = new ObjectList();
      this.floatingWidgets = new ObjectList();
      this.pressedWidget = null;
      this.focusedWidget = null;
      this.enabled = true;
      // The background starts as 0xFFFFFF, white, with the centred image mode.
      this.backgroundColor = 16777215;
      this.needsRedraw = false;
      this.offsetX = 0;
      this.offsetY = 0;
      this.locked = false;
      this.backgroundImage = null;
      this.backgroundMode = 4097;
      this.keyHandler = null;
   }

   public void onShow() {
   }

   public void onHide() {
   }

   public void onKeyPressed(int keyCode) {
   }

   public void onKeyReleased(int keyCode) {
   }

   public void onPointerMoved(int keyCode) {
   }

   public final boolean updateWidgets() {
      boolean changed = false;

      for (int i = 0; i < this.widgets.size(); ++i) {
         if (this.updateWidget((Widget) this.widgets.get(i), true)) {
            changed = true;
         }
      }

      // Floating widgets run from the end, so index 0 is handled last; in paint this puts it on
      // top.
      for (int i = this.floatingWidgets.size() - 1; i >= 0; --i) {
         if (this.updateWidget((AbstractWidget) this.floatingWidgets.get(i), false)) {
            changed = true;
         }
      }

      return changed;
   }

   /**
    * 绘制整个界面到当前的绘图上下文中
    */
   public final void paint(GraphicsContext graphics) {
      // Cancels any translation left on the context and clips to the whole display, so painting
      // always starts from the screen origin.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
      //绘制背景图
      if (this.backgroundImage != null) {
         // The colour fill covers any area that a centred image leaves bare.
         graphics.setColor(this.backgroundColor);
         graphics.fillRect(0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
         if (this.backgroundMode == 4097 || this.backgroundMode == 4098) {
            //绘制到中心
            this.backgroundImage.draw(graphics, DisplayManager.getWidth() / 2, DisplayManager.getHeight() / 2, 3);
         } else if (this.backgroundMode == 4099) {
            GraphicsUtil.tileImage(graphics, 0, 0, DisplayManager.getWidth(), DisplayManager.getHeight(), this.backgroundImage);
         }
      } else {
         graphics.setColor(this.backgroundColor);
         graphics.fillRect(0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
      }

      //绘制除浮动控件以外的所有控件
      for (int i = 0; i < this.widgets.size(); ++i) {
         paintWidget(graphics, (Widget) this.widgets.get(i));
      }

      //绘制浮动控件
      for (int i = this.floatingWidgets.size() - 1; i >= 0; --i) {
         paintWidget(graphics, (AbstractWidget) this.floatingWidgets.get(i));
      }
   }

   private static void paintWidget(GraphicsContext graphics, Widget widget) {
      if (widget.visible) {
         int x = widget.posX;
         int y = widget.posY;
         // Widgets render in local coordinates; the translation is undone afterwards so the next
         // widget starts from the same origin.
         graphics.translate(x, y);
         widget.renderTo(graphics);
         graphics.translate(-x, -y);
      }
   }

   private boolean updateWidget(Widget widget, boolean isMainWidget) {
      boolean changed = false;
      // Hidden widgets are never ticked, and while ignoreInput is set only floating widgets are
      // ticked.
      if (widget.visible && (!isMainWidget || !this.ignoreInput)) {
         changed = widget.tick();
      }

      return changed;
   }

   public final boolean isCurrent() {
      // True only when the display manager both reports this container as current and returns it
      // as the current screen.
      if (DisplayManager.isCurrent(this) && DisplayManager.getCurrentScreen() == this) {
         return true;
      } else {
         return false;
      }
   }

   public final int getPreferredHeight() {
      return this.preferredHeight;
   }

   public final Picture captureScreen() {
      Picture picture;
      // Renders the whole screen into a new display-sized image, so the result matches what paint
      // draws on the display.
      this.paint((picture = Picture.createBlankImage(DisplayManager.getWidth(), DisplayManager.getHeight())).getGraphics());
      return picture;
   }


   public final void reset() {
      this.active = false;
      this.focusable = true;
      this.pressed = false;
   }

   public final boolean getActive() {
      return this.active;
   }

   public final void setOwner(KeyHandler handler) {
      this.keyHandler = handler;
   }

   public final KeyHandler getOwner() {
      return this.keyHandler;
   }

   /**
    * Sets widget.buffer to the container, or to null on removal, and repeats this for every child
    * of a WidgetContainer, descending through nested groups.
    */
   static void setOwnerOf(Widget widget, WidgetContainer2 container) {
      widget.buffer = container;
      if (widget instanceof WidgetContainer) {
         WidgetContainer group;
         for (int i = 0; i < (group = (WidgetContainer) widget).children2.size(); ++i) {
            Widget child;
            setOwnerOf(child = (Widget) group.children2.get(i), container);
         }
      }

   }

   /**
    * Rejects null, and any widget already present, with the shared illegal-argument exception; a
    * new widget gets its owner set and is then reset.
    */
   public final synchronized void addWidget(Widget widget) {
      if (widget == null) {
         throw Exceptions.illegalArg;
      } else if (this.widgets.indexOf(widget) != -1) {
         throw Exceptions.illegalArg;
      } else {
         this.widgets.add(widget);
         setOwnerOf(widget, this);
         widget.reset();
      }
   }

   public final int indexOfWidget(Widget widget) {
      if (widget == null) {
         throw Exceptions.illegalArg;
      } else {
         return this.widgets.indexOf(widget);
      }
   }

   public final Widget getWidget(int index) {
      if (index >= 0 && index <= this.widgets.size() - 1) {
         return (Widget) this.widgets.get(index);
      } else {
         throw Exceptions.indexOutOfBounds;
      }
   }

   /**
    * Throws for null or absent widgets; the owner is cleared before the entry is removed.
    */
   public final synchronized void removeWidget(Widget widget) {
      if (widget == null) {
         throw Exceptions.illegalArg;
      } else {
         int index;
         if ((index = this.widgets.indexOf(widget)) == -1) {
            throw Exceptions.illegalArg;
         } else {
            setOwnerOf(widget, null);
            this.widgets.removeAt(index);
         }
      }
   }

   public final synchronized void removeAllWidgets() {
      // The count is read first and index 0 is removed each time, because every removal shifts the
      // list down.
      int count = this.widgets.size();

      for (int i = 0; i < count; ++i) {
         this.removeWidget((Widget) this.widgets.get(0));
      }

   }

   public final void resetState(int unused) {
      // The background colour becomes 0, which is black.
      this.backgroundColor = 0;
      this.needsRedraw = false;
   }

   public final void setBackground(Picture image, int mode) {
      this.backgroundImage = image;
      this.backgroundMode = mode;
      if (mode == 4098) {
         // For mode 4098, the image is replaced by a new Picture built from it and sized to the
         // display, so the centred draw in paint fills the screen.
         this.backgroundImage = (new Picture(image)).setSize(DisplayManager.getWidth(), DisplayManager.getHeight()).applyTransforms();
      }

      WidgetContainer2 self = this;
      // Marks this container dirty with the display manager after the background changes.
      DisplayManager.markDirty(this);
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final void setIgnoreInput(boolean ignoreInput) {
      this.ignoreInput = ignoreInput;
   }
}
