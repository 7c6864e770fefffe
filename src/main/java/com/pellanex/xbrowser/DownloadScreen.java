/*
 * Shows downloads in two side-by-side, full-screen lists. Unfinished entries (status below 100)
 * appear as DownloadItem rows and the rest as HistoryEntryItem rows, and the LEFT and RIGHT keys
 * slide between the two lists. The constructor fills both lists from DownloadManager entries;
 * onShow places them, builds the toolbar and shared popups and registers for download callbacks;
 * onHide detaches every listener and drops the lists and pictures. Key and widget handlers share
 * three pieces of state: currentList picks the list commands act on, dialogAction records which
 * delete the confirm dialog performs, and pendingCommand picks the next screen once resetView's
 * toolbar slide-out reports back. Finished music plays through one static Player kept across
 * screen instances, pictures open in an ImageView, and row classes reach the screen's pictures and
 * formatting through the static helpers at the end.
 */
package com.pellanex.xbrowser;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.ActionBar;
import unnamed.CandidateList;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.DownloadTask;
import unnamed.HelpDialog;
import unnamed.ImageView;
import unnamed.MessageBox;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.PopupDialog;
import unnamed.PopupMenu;
import unnamed.SplineMotion;
import unnamed.UpdateInfo;
import unnamed.Widget;
import unnamed.WidgetContainer2;
import unnamed.WidgetListener;

public final class DownloadScreen extends WidgetContainer2 implements WidgetListener
{
    /**
     * Rows for entries still downloading; the constructor fills it, and deletes and onFileDone
     * remove rows from it.
     */
    private CandidateList fileList;
    /**
     * Rows for finished entries; onFileDone inserts newly completed downloads at index 0.
     */
    private CandidateList taskList;
    /**
     * Non-null while a delete confirmation is open, so onWidgetEvent can match the dialog's events
     * by identity; it is cleared after any answer.
     */
    private PopupDialog confirmDialog;
    
    private Picture bgImage = Picture.loadImage("/download/bg.png");
    private Picture progressImage = Picture.loadImage("/download/progress.png");
    /**
     * Translucent copy of bgImage. It is declared after bgImage and progressImage because field
     * initializers run in textual order, and this field, progressX and progressY all read earlier
     * fields.
     */
    private Picture highlightImage = new Picture(bgImage).setAlpha(0x6E).applyTransforms();
    private Picture appIcon = Picture.loadImage("/download/app.png");
    private Picture musicIcon = Picture.loadImage("/download/music.png");
    private Picture otherIcon = Picture.loadImage("/download/other.png");
    private Picture picIcon = Picture.loadImage("/download/pic.png");
    private Picture videoIcon = Picture.loadImage("/download/video.png");
    private Picture deleteIcon = Picture.loadImage("/download/delete.png");
    private Picture failIcon = Picture.loadImage("/download/fail.png");
    private Picture pauseIcon = Picture.loadImage("/download/pause.png");
    private Picture startIcon = Picture.loadImage("/download/start.png");
    private Picture pendingIcon = Picture.loadImage("/download/pending.png");
    
    /**
     * Centres the progress bar inside the highlight picture; e.g. a 200×40 highlight and a 160×8
     * bar give offsets (20, 16).
     */
    private final int progressX = (highlightImage.getWidth() - progressImage.getWidth()) / 2;
    private final int progressY = (highlightImage.getHeight() - progressImage.getHeight()) / 2;
    
    /**
     * The list that FIRE, delete and save-location commands act on; LEFT and RIGHT switch it
     * between fileList and taskList.
     */
    private CandidateList currentList;
    /**
     * Selects the next screen after the toolbar slide-out: -1 or 7 to 9 for menu choices, and
     * 10005 or 10012 for the NUM0 and NUM3 keys.
     */
    private int pendingCommand = -1;
    /**
     * Which delete the confirmation performs: 21 removes the selected row, and 22 clears the whole
     * current list and its entries in DownloadManager.
     */
    private int dialogAction = -1;
    /**
     * Static, so playback outlives this screen; a new screen compares playingPath with each entry
     * to mark the playing row.
     */
    private static Player player;
    private static String playingPath;
    
    /**
     * Set while a picture is open; the viewer's close event clears it and restores the lists and
     * background.
     */
    private ImageView imageView;

    /**
     * Input starts disabled, and onShow enables it only after the lists, toolbar and popups are
     * ready.
     */
    public DownloadScreen() {
        super(30);
        super.setEnabled(false);
        
        fileList = new CandidateList(0, 0, 
                                     DisplayManager.getWidth(), 
                                     DisplayManager.getHeight(), 
                                     false, false, 1);
        fileList.setListener(this);
        fileList.setMargins(1, UiTheme.toolbar.getHeight(), 
                				0, UiTheme.toolbar.getHeight(), 
                				2);
        
        taskList = new CandidateList(0, 0, 
                                     DisplayManager.getWidth(), 
                                     DisplayManager.getHeight(), 
                                     false, false, 1);
        taskList.setListener(this);
        taskList.setMargins(1, UiTheme.toolbar.getHeight(), 
                				0, UiTheme.toolbar.getHeight(), 
                				2);
        
        int i = 0;
        // Walks DownloadManager entries from index 0 until getEntry returns null.
        for (UpdateInfo entry = DownloadManager.getInstance().getEntry(i); 
        		entry != null; ++i, entry = DownloadManager.getInstance().getEntry(i)) {
            // A status below 100 counts as unfinished and goes to fileList; anything else goes to
            // taskList.
            if (entry.status < 100) {
                DownloadItem item = new DownloadItem(this, entry, null);
                fileList.addChild(item);
            } else {
                HistoryEntryItem item = new HistoryEntryItem(this, entry, null);
                // The path comparison ignores case; the row gets the pause icon only while the
                // static player is still in the STARTED state.
                if (playingPath != null && 
                    playingPath.equalsIgnoreCase(entry.summary) && 
                    player != null && 
                    player.getState() == Player.STARTED) {
                    HistoryEntryItem.setStatusIcon(item, pauseIcon);
                }
                taskList.addChild(item);
            }
        }
        
        pendingCommand = -1;
    }

    public final void onShow() {
        setBackground(UiTheme.backgroundImage, 4098);
        addWidget(fileList);
        
        if (fileList.getChildCount() > 0) {
            fileList.setSelectedIndex(0);
        }
        
        // Places taskList one display width to the right, so only fileList is visible at first;
        // e.g. on a 240-pixel display taskList starts at posX 240.
        taskList.posX += DisplayManager.getWidth();
        addWidget(taskList);
        
        if (taskList.getChildCount() > 0) {
            taskList.setSelectedIndex(0);
        }
        
        currentList = fileList;
        
        UiTheme.toolbar.setTitle("下载任务");
        UiTheme.toolbar.setButtons(false, null, true, "已下载");
        UiTheme.toolbar.show(this, false);
        
        // From here on, DownloadManager reports through onFileDone and onFileError; onHide removes
        // this registration.
        DownloadManager.getInstance().setListener(this);
        
        UiTheme.menuHandler.show(this, null, ActionBar.closeIcon);
        // The popups are shared UiTheme objects, so their items are cleared and rebuilt and their
        // listener is pointed at this screen on each show.
        UiTheme.menuPopup.clearItems();
        UiTheme.menuPopup.addItem(5, UiTheme.commandLabels[5], -1, null, false);
        UiTheme.menuPopup.addItem(6, UiTheme.commandLabels[6], -1, null, false);
        UiTheme.menuPopup.addItem(7, UiTheme.commandLabels[7], -1, null, true);
        UiTheme.menuPopup.addItem(8, UiTheme.commandLabels[8], -1, null, true);
        UiTheme.menuPopup.addItem(4, UiTheme.commandLabels[4], -1, null, false);
        UiTheme.menuPopup.addItem(9, UiTheme.commandLabels[9], -1, null, true);
        UiTheme.menuPopup.addItem(1, UiTheme.commandLabels[1], -1, null, false);
        UiTheme.menuPopup.addItem(10, UiTheme.commandLabels[10], -1, null, false);
        UiTheme.menuPopup.addItem(24, UiTheme.commandLabels[24], -1, null, true);
        UiTheme.menuPopup.setListener(this);
        
        // alertPopup carries commands 21, 22 and 23, which onWidgetEvent handles as delete one,
        // delete all and show save location.
        UiTheme.alertPopup.clearItems();
        UiTheme.alertPopup.addItem(21, UiTheme.commandLabels[21], -1, null, true);
        UiTheme.alertPopup.addItem(22, UiTheme.commandLabels[22], -1, null, true);
        UiTheme.alertPopup.addItem(23, UiTheme.commandLabels[23], -1, null, true);
        UiTheme.alertPopup.setListener(this);
        
        // Enabled last, so no key arrives before currentList and the popups exist.
        super.setEnabled(true);
        HelpDialog.showHelp(this, 2, 134217728);
    }

    public final void onHide() {
        // Listeners are detached before the fields are nulled, so the shared popups, toolbar and
        // DownloadManager stop calling back into a screen without lists.
        UiTheme.alertPopup.setListener((WidgetListener) null);
        UiTheme.menuPopup.setListener((WidgetListener) null);
        UiTheme.toolbar.setButtons(false, null, false, null);
        
        DownloadManager.getInstance().setListener((DownloadScreen) null);
        
        // After this, the static accessors below return null for every picture.
        fileList = null;
        taskList = null;
        currentList = null;
        confirmDialog = null;
        bgImage = null;
        progressImage = null;
        highlightImage = null;
        
        appIcon = null;
        musicIcon = null;
        otherIcon = null;
        picIcon = null;
        videoIcon = null;
        deleteIcon = null;
        failIcon = null;
        pauseIcon = null;
        startIcon = null;
        pendingIcon = null;
        
        HelpDialog.hideHelp();
        XBrowser.self.CleanupPrevScreen();
    }

    /**
     * Dispatches a key press: navigation keys start the slide-out, the back key asks to delete the
     * selected row, FIRE acts on the selected row, and the remaining keys move the selection,
     * switch lists or open popups.
     */
    public final void onKeyPressed(int keys) {
        int gameKey = Platform.getGameAction2(keys);
        
        // softKeyRight leaves pendingCommand as it is; from its initial -1, onWidgetEvent then
        // calls gotoBrowserScreen(0, "", 0).
        if (keys == Platform.softKeyRight || keys == Canvas.KEY_NUM0 || keys == Canvas.KEY_NUM3) {
            // key commands are offset by 10000 to tell them apart from menu commands
            if (keys == Canvas.KEY_NUM0) {
                pendingCommand = 10005;
            } else if (keys == Canvas.KEY_NUM3) {
                pendingCommand = 10012;
            }
            
            resetView();
        } else if (keys == WebUtils.backKey) {
            // dialogAction is set even when the list is empty, but the dialog is created only when
            // there is a row to delete.
            dialogAction = 21;
            if (currentList.getChildCount() > 0) {
                confirmDialog = PopupDialog.create("确认删除此下载任务么?", 1, 
                                					"删除", 2, "取消", 2, 
                                					this, "同时删除文件", false);
            }
        } else if (gameKey == Canvas.FIRE) {
            // On an unfinished row, the task is paused while DownloadItem.isDone is false and
            // started otherwise.
            if (currentList == fileList && fileList.getChildCount() > 0) {
                int index = fileList.getSelectedIndex();
                DownloadItem item = (DownloadItem) fileList.getChild(index);
                if (!DownloadItem.isDone(item)) {
                    DownloadItem.pauseTask(item);
                } else {
                    DownloadItem.startTask(item);
                }
            } else if (currentList == taskList && taskList.getChildCount() > 0) {
                int index = taskList.getSelectedIndex();
                HistoryEntryItem item = (HistoryEntryItem) taskList.getChild(index);
                // Music rows are recognised by comparing their type icon with musicIcon by
                // identity; the status icon is startIcon when stopped and pauseIcon when playing.
                if (HistoryEntryItem.getTypeIcon(item) == musicIcon) {
                    // Every other row is reset to startIcon, so at most one row shows as playing.
                    for (int i = 0; i < taskList.getChildCount(); i++) {
                        if (i != index) {
                            HistoryEntryItem entry = (HistoryEntryItem) taskList.getChild(i);
                            HistoryEntryItem.setStatusIcon(entry, startIcon);
                        }
                    }
                    
                    if (HistoryEntryItem.getStatusIcon(item) == startIcon) {
                        String summary = HistoryEntryItem.getEntry(item).summary;
                        if (summary != null) {
                            // An earlier player is stopped and closed before the new one is built;
                            // errors here are ignored so the new file can still open.
                            if (player != null) {
                                try {
                                    player.stop();
                                    player.close();
                                    player = null;
                                } catch (Exception e) {
                                }
                            }
                            
                            playingPath = summary;
                            String path = summary;
                            // Picks the MIME type from the path suffix, ignoring case: "song.wav"
                            // gives audio/x-wav, ".mid" gives audio/midi, and anything else stays
                            // audio/mpeg.
                            String type = "audio/mpeg";
                            
                            try {
                                if (path.toUpperCase().endsWith("WAV")) {
                                    type = "audio/x-wav";
                                } else if (path.toUpperCase().endsWith("MID")) {
                                    type = "audio/midi";
                                }
                                
                                FileConnection file = (FileConnection)Connector.open(path, Connector.READ);
                                DataInputStream inputStream = file.openDataInputStream();
                                player = Manager.createPlayer(inputStream, type);
                                // Player.getControl throws IllegalStateException on an unrealized
                                // player, so realize must come first.
                                player.realize();
                                
                                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                                if (control != null) {
                                    control.setLevel(100);
                                }
                                
                                player.start();
                            } catch (Exception e) {
                                String msg = "无法打开文件";
                                MessageBox.show(msg, 2000);
                            }
                        }
                        
                        // The row switches to pauseIcon after the attempt, whatever its outcome.
                        HistoryEntryItem.setStatusIcon(item, pauseIcon);
                    } else {
                        // Stopping keeps the static player open; the next FIRE on a startIcon row
                        // closes it and builds a new one.
                        if (player != null) {
                            try {
                                player.stop();
                            } catch (Exception e) {
                            }
                        }
                        
                        HistoryEntryItem.setStatusIcon(item, startIcon);
                    }
                } else if (HistoryEntryItem.getTypeIcon(item) == picIcon) {
                    DataInputStream inputStream = null;
                    
                    try {
                        String path = HistoryEntryItem.getEntry(item).summary;
                        FileConnection file = (FileConnection)Connector.open(path, 
                        												Connector.READ);
                        inputStream = file.openDataInputStream();
                        Picture image = null;
                        
                        // The suffix check ignores case: .jpg and .jpeg files go through
                        // decodeTypedRegion with the 640 and 640 arguments, and all other files go
                        // through decodeImage.
                        if (path.toLowerCase().endsWith(".jpg") || 
                            path.toLowerCase().endsWith(".jpeg")) {
                            image = Picture.decodeTypedRegion(inputStream, "image/jpg", false, 
                                    							640, 
                                    							640);
                        } else {
                            image = Picture.decodeImage(inputStream);
                        }
                        
                        imageView = new ImageView(image);
                        imageView.setListener(this);
                        imageView.attachTo(this, false, false);
                        
                        // The screen is captured before the lists are hidden, so the viewer sits
                        // over a still copy of the current screen.
                        Picture bgImg = captureScreen();
                        fileList.setVisible(false);
                        taskList.setVisible(false);
                        setBackground(bgImg, 4097);
                    } catch (Exception e) {
                        String msg = "无法打开文件";
                        MessageBox.show(msg, 2000);
                    }
                }
            }
        } else {
            if (gameKey == Canvas.UP || gameKey == Canvas.DOWN) {
                currentList.moveSelection(gameKey == Canvas.DOWN);
            } else if (gameKey == Canvas.LEFT || gameKey == Canvas.RIGHT) {
                // isLeft is true for the RIGHT key, which slides to taskList; LEFT slides back to
                // fileList.
                boolean isLeft = gameKey == Canvas.RIGHT;
                String title = isLeft ? "已下载" : "下载任务";
                
                if (isLeft) {
                    // Each list moves from its current position to a target one screen slot over.
                    // With a 240-pixel display and list width, fileList heads to -240 and taskList
                    // to 0, and the argument after 10 is a quarter of the distance: -60 for both.
                    SplineMotion fileMotion = new SplineMotion(1, 2, 
                    											fileList.posX, fileList.posY, 
                                                                -DisplayManager.getWidth() / 2 - fileList.getWidth() / 2, 
                                                                fileList.posY, 10, 
                                                                -(DisplayManager.getWidth() / 2 + fileList.getWidth() / 2 - fileList.posX) * 0.25F, 0.0F);
                    fileList.setOverlay(fileMotion);
                    
                    SplineMotion taskMotion = new SplineMotion(1, 2, 
                    											taskList.posX, taskList.posY, 
                                                               DisplayManager.getWidth() / 2 - taskList.getWidth() / 2, 
                                                               taskList.posY, 10, 
                                                               (DisplayManager.getWidth() / 2 - taskList.getWidth() / 2 - taskList.posX) * 0.25F, 0.0F);
                    taskList.setOverlay(taskMotion);
                    
                    currentList = taskList;
                    UiTheme.toolbar.setButtons(true, "后退", false, null);
                } else {
                    // Reverse slide: fileList targets W/2 - w/2 and taskList targets 3W/2 - w/2;
                    // e.g. 0 and 240 on a 240-pixel display, which puts taskList back off-screen
                    // to the right.
                    SplineMotion fileMotion = new SplineMotion(1, 2, 
                    											fileList.posX, fileList.posY, 
                                                               DisplayManager.getWidth() / 2 - fileList.getWidth() / 2, 
                                                               fileList.posY, 10, 
                                                               (DisplayManager.getWidth() / 2 - fileList.getWidth() / 2 - fileList.posX) * 0.25F, 0.0F);
                    fileList.setOverlay(fileMotion);
                    
                    SplineMotion taskMotion = new SplineMotion(1, 2, 
                    											taskList.posX, taskList.posY, 
                                                               DisplayManager.getWidth() * 3 / 2 - taskList.getWidth() / 2, 
                                                               taskList.posY, 10, 
                                                               (DisplayManager.getWidth() * 3 / 2 - taskList.getWidth() / 2 - taskList.posX) * 0.25F, 0.0F);
                    taskList.setOverlay(taskMotion);
                    
                    currentList = fileList;
                    UiTheme.toolbar.setButtons(false, null, true, "已下载");
                }
                
                UiTheme.toolbar.setTitle(title);
            } else if (keys == Canvas.KEY_POUND) {
                // '#' opens the main menu, and '1' opens the delete and location popup only when
                // the current list has rows.
                UiTheme.centerPopup(UiTheme.menuPopup, 8193);
            } else if (keys == Canvas.KEY_NUM1 && currentList != null) {
                if (currentList.getChildCount() > 0) {
                    UiTheme.centerPopup(UiTheme.alertPopup, 8193);
                }
            }
        }
    }

    /**
     * The value is passed to getGameAction2 as a key code, and only UP or DOWN moves the current
     * list's selection.
     */
    public final void onPointerMoved(int x) {
        int direction = Platform.getGameAction2(x);
        if (direction == Canvas.UP || direction == Canvas.DOWN) {
            currentList.moveSelection(direction == Canvas.DOWN);
        }
    }

    public final void onWidgetEvent(Widget widget, int event, Object sender, int command) {
        // Event 258 from the toolbar follows the slide-out started by resetView; the listener is
        // dropped first so that only this one event is handled.
        if (widget == UiTheme.toolbar && event == 258) {
            UiTheme.toolbar.setListener((WidgetListener) null);
            
            // Values below 10000 come from the menu or stay -1: 7 calls gotoAboutScreen, 8 and 9
            // open the browser and bookmark screens, and anything else calls gotoBrowserScreen(0,
            // "", 0). E.g. NUM0's 10005 minus 10000 is 5, which gives gotoBrowserScreen(1, null,
            // 0).
            if (pendingCommand < 10000) {
                if (pendingCommand == 7) {
                    XBrowser.self.gotoAboutScreen();
                } else if (pendingCommand == 8) {
                    XBrowser.self.gotoBrowserScreen(4, null, 0);
                } else if (pendingCommand == 9) {
                    XBrowser.self.gotoBookmarkScreen();
                } else {
                    XBrowser.self.gotoBrowserScreen(0, "", 0);
                }
            } else {
                if (pendingCommand - 10000 == 5) {
                    XBrowser.self.gotoBrowserScreen(1, null, 0);
                } else if (pendingCommand - 10000 == 12) {
                    XBrowser.self.gotoBrowserScreen(3, null, 0);
                }
            }
        } else if (widget == confirmDialog && event == 258) {
            // Selection 1 runs the delete; the dialog's toggle state goes to DownloadManager
            // together with the row's title, and the row is removed from the list afterwards.
            if (confirmDialog.getSelected() == 1) {
                if (currentList == fileList) {
                    if (dialogAction == 21) {
                        DownloadItem item = (DownloadItem) fileList.getChild(fileList.getSelectedIndex());
                        DownloadManager.getInstance().removeDownload(
                            DownloadItem.getTask(item).title, confirmDialog.isToggled());
                        fileList.removeChild(item);
                    } else if (dialogAction == 22) {
                        // Command 22 on fileList clears all unfinished downloads and empties the
                        // list; on taskList the same command removes the completed ones.
                        DownloadManager.getInstance().removeUnfinished(confirmDialog.isToggled());
                        fileList.removeAllChildren();
                    }
                } else if (currentList == taskList) {
                    if (dialogAction == 21) {
                        HistoryEntryItem item = (HistoryEntryItem) taskList.getChild(taskList.getSelectedIndex());
                        DownloadManager.getInstance().removeDownload(
                            HistoryEntryItem.getEntry(item).title, confirmDialog.isToggled());
                        taskList.removeChild(item);
                    } else if (dialogAction == 22) {
                        DownloadManager.getInstance().removeCompleted(confirmDialog.isToggled());
                        taskList.removeAllChildren();
                    }
                }
            }
            
            // Cleared for any answer, so a later event is not matched against a closed dialog.
            confirmDialog = null;
        } else if (widget == imageView && event == 258) {
            imageView = null;
            setBackground(UiTheme.backgroundImage, 4098);
            fileList.setVisible(true);
            taskList.setVisible(true);
        } else if (widget instanceof PopupMenu) {
            // Event 259 carries the chosen command: 7 to 9 navigate via resetView, 21 and 22 open
            // the delete confirmation, 23 shows the selected row's save path for 5000, and 24
            // opens help.
            if (event == 259) {
                if (command == 7 || command == 8 || command == 9) {
                    pendingCommand = command;
                    resetView();
                } else if (command == 21 || command == 22) {
                    dialogAction = command;
                    if (currentList.getChildCount() > 0) {
                        confirmDialog = PopupDialog.create(command == 21 ? "确认删除此下载任务么?" : "确认删除全部下载么?", 1, 
                            								"删除", 2, "取消", 2, 
                            								this, "同时删除文件", false);
                    }
                } else if (command == 23) {
                    if (currentList.getChildCount() > 0) {
                        String fileLocation = null;
                        
                        if (currentList == fileList) {
                            DownloadItem item = (DownloadItem) fileList.getChild(fileList.getSelectedIndex());
                            fileLocation = DownloadItem.getTask(item).summary;
                        } else if (currentList == taskList) {
                            HistoryEntryItem item = (HistoryEntryItem) taskList.getChild(taskList.getSelectedIndex());
                            fileLocation = HistoryEntryItem.getEntry(item).summary;
                        }
                        
                        if (fileLocation != null) {
                            String saveLocation = "保存到：" + fileLocation;
                            MessageBox.show(saveLocation, 5000);
                        }
                    }
                } else if (command == 24) {
                    HelpDialog.showHelp(this, 1, 0);
                }
            } else if (event == 257) {
                // Events 257 and 16385 only change the action bar's left icon.
                UiTheme.menuHandler.show(this, ActionBar.selectIcon, ActionBar.closeIcon);
            } else if (event == 16385) {
                UiTheme.menuHandler.show(this, null, ActionBar.closeIcon);
            }
        }
    }

    /**
     * Called by DownloadManager when a task finishes; it is synchronized with onFileError so list
     * edits from the two callbacks do not interleave. A row matches when its task's resource is
     * the same DownloadTask object. When updateStatus returns true, the row moves to the top of
     * taskList and is selected if taskList had no selection (-1).
     */
    public final synchronized void onFileDone(DownloadTask item) {
        for (int i = 0; i < fileList.getChildCount(); i++) {
            DownloadItem downloadItem = (DownloadItem) fileList.getChild(i);
            if (DownloadItem.getTask(downloadItem).resource != null && DownloadItem.getTask(downloadItem).resource == item) {
                boolean updated = DownloadItem.updateStatus(downloadItem);
                if (updated) {
                    fileList.removeChild(downloadItem);
                    HistoryEntryItem historyItem = new HistoryEntryItem(this, DownloadItem.getTask(downloadItem), null);
                    taskList.insertChild(historyItem, 0);
                    
                    if (taskList.getSelectedIndex() == -1) {
                        taskList.setSelectedIndex(0);
                    }
                }
            }
        }
    }

    /**
     * Matches rows by resource identity like onFileDone and refreshes their status. Each operation
     * code then shows its own message for 2000, with 0 and 2 sharing one message and codes outside
     * 0 to 4 showing none.
     */
    public final synchronized void onFileError(DownloadTask item, int operation) {
        for (int i = 0; i < fileList.getChildCount(); i++) {
            DownloadItem download = (DownloadItem) fileList.getChild(i);
            if (DownloadItem.getTask(download).resource == null || 
                DownloadItem.getTask(download).resource != item) continue;
            DownloadItem.updateStatus(download);
            if (operation == 1) {
                String errMsg = "文件操作失败";
                MessageBox.show(errMsg, 2000);
            } else if (operation == 2 || operation == 0) {
                String errMsg = "链接无法下载";
                MessageBox.show(errMsg, 2000);
            } else if (operation == 3) {
                String errMsg = "此链接正在下载中";
                MessageBox.show(errMsg, 2000);
            } else if (operation == 4) {
                String errMsg = "链接无效";
                MessageBox.show(errMsg, 2000);
            }
        }
    }

    /**
     * Starts leaving the screen. The toolbar listener is set before slideOut so that the resulting
     * event 258 reaches onWidgetEvent, which opens the screen chosen by pendingCommand.
     */
    private void resetView() {
        setEnabled(false);
        UiTheme.menuHandler.hide();
        removeAllWidgets();
        fileList.removeAllChildren();
        UiTheme.toolbar.setListener(this);
        UiTheme.toolbar.slideOut(true);
    }
    
    /**
     * Appends up to two digits, truncated, from Float.toString of the fractional part after its
     * "0.". E.g. 1.5 gives "1.5", 2.75 gives "2.75", 0.3333 gives "0.33" and 3.0 gives "3.0".
     */
    private static String formatDecimal(float value) {
        int measure = (int)value;
        float flt = value - (float)measure;
        String str = Float.toString(flt);
        return Integer.toString(measure) + "." + 
               str.substring(2, Math.min(4, str.length()));
    }

    /**
     * These static helpers give the row classes the screen's pictures and layout offsets.
     */
    static Picture getHighlightImage(DownloadScreen screen) {
        return screen.highlightImage;
    }

    /**
     * Returns formatDecimal(value); neither screen nor digits changes the result.
     */
    static String formatNumber(DownloadScreen screen, float value, int digits) {
        return formatDecimal(value);
    }

    // sizes below one megabyte are shown in kilobytes
    static String formatSize(DownloadScreen screen, long size) {
        // 1.048576E06F is 1024 × 1024 bytes; e.g. 524288 gives "512.0K" and 3145728 gives "3.0M".
        if (size < 1.048576E06F) {
            return formatDecimal(size / 1024.0F) + "K";
        }
        return formatDecimal(size / 1.048576E06F) + "M";
    }

    static Picture getDeleteIcon(DownloadScreen screen) {
        return screen.deleteIcon;
    }

    static Picture getPauseIcon(DownloadScreen screen) {
        return screen.pauseIcon;
    }

    static Picture getStartIcon(DownloadScreen screen) {
        return screen.startIcon;
    }

    static Picture getPendingIcon(DownloadScreen screen) {
        return screen.pendingIcon;
    }

    static Picture getFailIcon(DownloadScreen screen) {
        return screen.failIcon;
    }

    static Picture getVideoIcon(DownloadScreen screen) {
        return screen.videoIcon;
    }

    static Picture getMusicIcon(DownloadScreen screen) {
        return screen.musicIcon;
    }

    static Picture getPicIcon(DownloadScreen screen) {
        return screen.picIcon;
    }

    static Picture getAppIcon(DownloadScreen screen) {
        return screen.appIcon;
    }

    static Picture getOtherIcon(DownloadScreen screen) {
        return screen.otherIcon;
    }

    static Picture getBgImage(DownloadScreen screen) {
        return screen.bgImage;
    }

    static Picture getProgressImage(DownloadScreen screen) {
        return screen.progressImage;
    }

    static int getProgressX(DownloadScreen screen) {
        return screen.progressX;
    }

    static int getProgressY(DownloadScreen screen) {
        return screen.progressY;
    }
}
