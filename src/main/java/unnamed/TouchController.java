package unnamed;

/**
 * Dispatches touch events (0 down, 1 move, 2 up) and detects long presses on the content.
 */
public final class TouchController {
	/** Primary touch-down X coordinate. */
	private int downX = 0;
	/** Primary touch-down Y coordinate. */
	private int downY = 0;
	/** Latest X coordinate observed for the ongoing drag. */
	private int lastX = 0;
	/** Latest Y coordinate observed for the ongoing drag. */
	private int lastY = 0;
	private BrowserScreen browser = BrowserScreen.getInstance();
	/** Singleton instance. */
	private static TouchController instance = new TouchController();
	/** Set once the touch moved away or was released, which cancels a pending long press. */
	private static boolean pressCancelled = false;
	/** Worker thread that runs the long-press loop. */
	private static TaskThread inputThread = null;
	/** Timestamp recorded when a long-press candidate starts. */
	private static long idleSince = Long.MAX_VALUE;
	/** Frame counter for the long-press affordance animation. */
	private static int animFrame = 0;
	/** Last processed move timestamp, used to reduce event flooding. */
	private static long lastMoveTime = 0L;


	/**
	 * Returns the shared singleton.
	 */
	public static TouchController getInstance() {
		return instance;
	}


	/**
	 * Switches the page of the image bundle according to where the header strip was touched.
	 */
	private final void adjustPlacement(int x, ImageBundle viewport) {
		BrowserWindow window;
		if ((window = this.browser.getActiveWindow()).isInteractive()) {
			return;
		}

		if (viewport.children == null || window.isInteractive()) {
			return;
		}

		// Touches within 10 px of either edge step one page back or forward instead of picking a
		// cell.
		if (x < 10) {
			window.shiftPage(viewport, -1);
			window.requestRepaintIfTop();
			return;
		}

		if (x > BrowserScreen.screenWidth - 10) {
			window.shiftPage(viewport, 1);
			window.requestRepaintIfTop();
			return;
		}

		// A 12 px margin on each side, with five cells where the middle one absorbs the remainder.
		// With width 240: cells of 43, 43, 44, 43, 43 starting at x = 12. Points between a margin
		// and an edge zone hit no cell.
		int usableWidth = BrowserScreen.screenWidth - 24;
		int cellSize = usableWidth / 5;
		int centerCellSize = cellSize + usableWidth % 5;
		int cellStart = 12;
		int target = -1;

		for (int idx = 0; idx < 5; idx++) {
			int cellEnd = cellStart + (idx == 2 ? centerCellSize : cellSize);
			if (x >= cellStart && x < cellEnd) {
				target = idx;
				break;
			}

			cellStart = cellEnd;
		}

		if (target < 0) {
			return;
		}

		int relativeIndex = -1;
		for (int idx = 0; idx < this.browser.tabOrder.length; idx++) {
			if (this.browser.tabOrder[idx] == viewport.selectedIndex) {
				relativeIndex = idx;
				break;
			}
		}

		// The current page is in the middle cell, so the cell's distance from the middle is an
		// offset from the viewport's current page within tabOrder. Targets outside tabOrder, or
		// beyond the slot list, are ignored.
		if (relativeIndex < 0 || relativeIndex + target - 2 < 0 || relativeIndex + target - 2 >= this.browser.tabOrder.length) {
			return;
		}

		int slotIndex = this.browser.tabOrder[relativeIndex + target - 2];
		if (slotIndex >= viewport.children.size()) {
			return;
		}

		window.switchPage(viewport, slotIndex);
		viewport.pageChanged = 1;
		window.requestRepaintIfTop();
	}

	/**
	 * Hit-tests a content point; on release the hit element is activated.
	 */
	private boolean trySelect(int contentX, int contentY, int eventType, ImageBundle viewport) {
		boolean matched = false;
		LayoutBox root = viewport.rootBox;
		LayoutBox[] bestMatch = new LayoutBox[]{root};
		int[] slotIndex = new int[1];
		slotIndex[0] = -1;
		// Hit-tests a 1x1 rectangle at the point. bestMatch and slotIndex are single-element
		// out-parameters filled by findNext.
		if (viewport.document.findNext(root, ImageBundle.FOCUS_TAGS, new int[]{contentX, contentY, 1, 1}, bestMatch, slotIndex, 1) != null) {
			matched = true;
			// Repaint and bump selectionVersion only when the hit differs from the current
			// selection.
			if (viewport.focusBox != bestMatch[0] || viewport.focusIndex != slotIndex[0]) {
				viewport.focusBox = bestMatch[0];
				viewport.focusIndex = slotIndex[0];
				viewport.selectionVersion++;
				this.browser.setStatus(32);
			}

			// On release, activation goes to the window's panel first unless a transition is
			// running, then to the viewport controller, and otherwise to the link action.
			if (eventType == 2) {
				BrowserWindow window;
				if ((window = this.browser.getActiveWindow()).panel != null && window.transitionState != 1) {
					window.panel.handleKeyEvent(8, new int[]{0});
				} else if (viewport != null && viewport.hasController()) {
					viewport.controller.handleKeyEvent(8, new int[]{0});
				} else {
					int action = viewport.activateFocused();
					this.browser.setStatus(action);
				}
			}
		}

		return matched;
	}

	/**
	 * Worker-thread loop that turns a touch held long enough in place into a long-press action.
	 */
	public final void runInputLoop() {
		inputLoop:
		while(true) {
			// Sleeps until checkGesture notifies on a qualifying touch-down. An interrupt just
			// falls through and starts a new timing run.
			synchronized(BrowserWindow.lock) {
				try {
					BrowserWindow.lock.wait();
				} catch (InterruptedException ignored) {
					;
				}
			}

			idleSince = System.currentTimeMillis();

			long elapsed;
			do {
				// After 200 ms the affordance is shown (gestureState = 2) and a repaint is
				// requested on every 60 ms tick.
				if ((elapsed = System.currentTimeMillis() - idleSince) > 200L) {
					BrowserScreen.gestureState = 2;
					BrowserScreen.getInstance().invalidateAsync(64);
				}

				TapDetector.sleep(60L);
				// A move beyond the 8 px slop or a release sets pressCancelled, which abandons this
				// press and returns to waiting.
				if (pressCancelled) {
					reset();
					continue inputLoop;
				}
			} while(animFrame < 12 || elapsed < 900L);

			BrowserScreen.getInstance().getActiveWindow().showContextMenu(this.downX, this.downY);
			reset();
			// Marks the gesture as a completed long press. The following up event is then
			// swallowed and the flag cleared, either at the top of onTouchEvent or in
			// checkGesture, and further moves are consumed.
			BrowserScreen.longPressed = true;
		}
	}

	private static void reset() {
		BrowserScreen.gestureState = 0;
		animFrame = 0;
		idleSince = Long.MAX_VALUE;
		BrowserScreen.getInstance().invalidateAsync(318);
	}

	/**
	 * Dispatches a touch event (0 down, 1 move, 2 up) at the given point.
	 */
	public final void onTouchEvent(int action, int x, int y) {
		// The notice is shown only while no warning is up and at least 2 MiB (2 × 1024 × 1024
		// bytes) are in use.
		if (!Platform.isWarningShown() && Platform.usedBytes() >= 2097152L) {
			Platform.getInstance().setFeature(29);
			this.browser.setStatus(2);
		}

		AppState.getInstance().beginEvent();
		switch(action) {
			case 0:
				this.browser.hideToast();
				// The long-press worker is created on the first touch-down and reused afterwards.
				if (inputThread == null) {
					inputThread = new TaskThread(13, this);
					inputThread.start();
				}

				// Each gesture starts with scrolling disabled. Only a down inside a scrollable
				// area sets touchScrolling to 1, and moves scroll only while it is 1.
				BrowserScreen.touchScrolling = 0;
				BrowserScreen.gestureState = 0;
				this.downX = x;
				this.lastX = x;
				this.downY = y;
				this.lastY = y;
				break;
			case 2:
				if (AppState.getInstance().isActive()) {
					AppState.getInstance().finishDrag();
				}
				break;
			default:
				break;
		}

		if (action == 1) {
			long now;
			// Moves closer than 40 ms to the last processed one are dropped before endTouch, so
			// lastX/lastY keep the last processed point and the next delta covers the skipped
			// motion.
			if ((now = System.currentTimeMillis()) - lastMoveTime < 40L) {
				return;
			}

			lastMoveTime = now;
		}

		// The release that ends a long press is consumed here and does not reach selection or
		// fling handling.
		if (action == 2 && BrowserScreen.longPressed) {
			BrowserScreen.longPressed = false;
		} else {
			BrowserWindow activeWindow = this.browser.getActiveWindow();
			boolean transitionActive = false;
			if (activeWindow.transitionState == 1) {
				transitionActive = true;
				if (HitTester.contains(x, y, 0, BrowserScreen.columnCount, BrowserScreen.rowCount, BrowserScreen.bottomY)) {
					switch(action) {
						case 0:
							BrowserScreen.touchScrolling = 1;
							break;
						case 1:
							if (BrowserScreen.touchScrolling == 1) {
								int dy = y - this.lastY;
								boolean upward = dy < 0;
								int distance = Math.abs(dy);
								// The sign works out to -dy: a finger moving up scrolls the
								// transition content by a positive amount.
								activeWindow.transitionPage.scrollContent(0, distance * (upward ? 1 : -1));
								this.browser.setStatus(2);
							}
							break;
						case 2: {
							int localX = x;
							int localY = y - activeWindow.transitionPage.offsetY;
							if (localX >= 0 && localX < BrowserScreen.rowCount && localY >= 0 && localY <= BrowserScreen.bottomY - BrowserScreen.lineCount) {
								this.trySelect(localX + activeWindow.transitionPage.scrollX, localY + activeWindow.transitionPage.scrollY, 2, activeWindow.transitionPage);
							}
							break;
						}
						default:
							break;
					}
				}

				if (y > BrowserScreen.bottomBarBounds[0] && y < BrowserScreen.bottomBarBounds[1]) {
					activeWindow.handleBarTouch(x, y, action);
				}
			}

			if (!transitionActive) {
				if (action == 2) {
					if (y >= BrowserScreen.tabBarBounds[1] || y <= BrowserScreen.tabBarBounds[0] || this.browser.getActiveWindow().hidesTabBar()) {
						this.browser.closeTabBar();
					}

					if (y < BrowserScreen.tabBarBounds[1] && y > BrowserScreen.tabBarBounds[0] && !this.browser.getActiveWindow().hidesTabBar() && !AppState.getInstance().isActive()) {
						if (BrowserScreen.displayMode == 4 && this.browser.tabBarState == 0) {
							this.browser.setTabBarState((byte) 8, true);
							this.endTouch(action, x, y);
							return;
						}

						if (this.browser.items.size() > 1) {
							this.browser.getActiveWindow();
							int size = this.browser.items.size();
							// The current tab is wider; the others share the remaining width.
							int tabWidth = size == 2 ? (BrowserScreen.screenWidth - 2) / 2 : 10 * (BrowserScreen.screenWidth - 2) / (size * 10 + 3);
							// The current tab takes the rest. For example, width 240 with 3 tabs
							// gives other tabs 2380 / 33 = 72 and the current tab 238 - 144 = 94.
							int currentTabWidth = BrowserScreen.screenWidth - 2 - tabWidth * (size - 1);
							int selected = -1;
							int tabRight = 0;
							for (int tab = 0; tab < size; tab++) {
								tabRight += this.browser.selectedIndex == tab ? currentTabWidth : tabWidth;
								// Tabs are laid out left to right from x = 0. An x past the last
								// right edge leaves selected at -1, and the tab stays unchanged.
								if (x <= tabRight) {
									selected = tab;
									break;
								}
							}

							if (selected >= 0 && selected < size) {
								if (this.browser.selectedIndex != selected) {
									TabFeedback.onTabChanged();
								}

								this.browser.selectedIndex = selected;
								this.browser.applyCurrentPage();
								this.browser.getActiveWindow();
							}
						}

						this.endTouch(action, x, y);
						return;
					}
				}

				BrowserWindow window = this.browser.getActiveWindow();
				if (y > BrowserScreen.bottomBarBounds[0] && y < BrowserScreen.bottomBarBounds[1] && BrowserScreen.touchScrolling == 0) {
					window.handleBarTouch(x, y, action);
				} else {
					if (window.focusedTab != null) {
						window.focusedTab = null;
						this.browser.setStatus(8);
					}

					boolean handled;
					BrowserWindow current;
					if ((current = this.browser.getActiveWindow()).popup != null && current.popup.state == 1) {
						current.popup.handleTouch(x, y, action);
						handled = true;
					} else {
						PageBuffer menu;
						if ((menu = current.getMenu()) != null && menu.state == 1) {
							menu.handleTouch(x, y, action);
							handled = true;
						} else {
							handled = false;
						}
					}

					if (!handled) {
						if (BrowserWindow.isSelectionMode()) {
							window.handleSelectionTouch(x, y, action);
						} else if (!this.browser.getDialogManager().handleTouch(x, y, action) && !DialogManager.getInstance().isShowing() && !this.checkGesture(window.getActivePage(), action, x, y)) {
							boolean flung = false;
							switch(action) {
								case 0:
									TapDetector.resetVelocity();
									TapDetector.velocityX = 0;
									TapDetector.velocityY = 0;
									break;
								case 1:
									TapDetector.addSample(x, y, System.currentTimeMillis());
									break;
								case 2:
									// A release that is not a click adds a final sample and may
									// start a fling. flung then skips tap selection for this
									// release.
									if (!TapDetector.isClick(x, y, this.downX, this.downY)) {
										TapDetector.addSample(x, y, System.currentTimeMillis());
										TapDetector.computeVelocity();
										if (TapDetector.velocityY != 0 || TapDetector.velocityX != 0) {
											BrowserWindow.flinging = 1;
											BrowserScreen.flingStartTime = System.currentTimeMillis();
										}

										this.browser.setStatus(2);
										flung = true;
									}
									break;
								default:
									break;
							}

							if (!flung && y > BrowserScreen.contentTop && y < BrowserScreen.contentTop + BrowserScreen.contentHeight) {
								if (y >= BrowserScreen.contentTop && y <= BrowserScreen.contentTop + BrowserScreen.contentHeight && x <= BrowserScreen.screenWidth) {
									BrowserWindow target = this.browser.getActiveWindow();
									ImageBundle activePage = target.getActivePage();
									ImageBundle currentPage;
									boolean framed = (currentPage = target.getCurrentPage()) != null && FlagUtil.hasFlag(currentPage.flags, 1);
									boolean changed = false;
									if (currentPage != null && activePage != null) {
										// On framed pages the strip above contentTop + tabHeaderHeight
										// switches pages on touch-down instead of scrolling or
										// selecting.
										if (framed && y < BrowserScreen.contentTop + BrowserScreen.tabHeaderHeight) {
											if (!AppState.getInstance().isActive() && action == 0) {
												this.adjustPlacement(x, currentPage);
											}
										} else {
											if (!AppState.getInstance().isActive()) {
												boolean swiped;
												// gestureState is 1 after a swipe and 2 while the
												// long-press affordance shows. Either blocks another
												// swipe in this gesture, and the next down clears
												// it.
												if (BrowserScreen.gestureState != 0) {
													swiped = false;
												} else {
													boolean detected = false;
													if (action == 1) {
														int dx = x - this.downX;
														int dy = Math.abs(y - this.downY);
														// Rightward drags send -2005 and leftward drags send
														// -2004. The test uses distance from the down point,
														// not from the last move.
														int key = dx > 0 ? -2005 : -2004;
														// A wide, flat horizontal move is treated as a page swipe.
														if (Math.abs(dx) > BrowserScreen.screenWidth >> 2 && dy <= 40
																&& (!activePage.atLeftEdge() || !activePage.atRightEdge()) && !activePage.isInMode(3)) {
															this.browser.getActiveWindow().dispatchKey(key);
															BrowserScreen.gestureState = 1;
															detected = true;
														}
													}

													swiped = detected;
												}

												if (swiped) {
													this.endTouch(action, x, y);
													return;
												}
											}

											if (activePage.isOverviewMode()) {
												switch(action) {
													case 0:
														BrowserScreen.touchScrolling = 1;
														break;
													case 1:
														BrowserWindow.scrollBy(activePage, activePage.toContentDelta(this.lastY - y));
														break;
													case 2: {
														BrowserScreen.touchScrolling = 0;
														int localX = x;
														int localY = y - activePage.offsetY;
														int contentX = activePage.toContentX(localX);
														int contentY = activePage.toContentY(localY);
														// Centres the view on the touched point. For
														// example, viewWidth 200 scrolls to contentX - 100.
														activePage.scrollTo(contentX - (activePage.width >>> 1), contentY - (activePage.height >>> 1));
														activePage.exitOverviewMode();
														target.refreshLayout();
														this.browser.setStatus(318);
														break;
													}
													default:
														break;
												}
											} else {
												short scrollX = activePage.scrollX;
												int scrollY = activePage.scrollY;
												int contentX = scrollX + x;
												// Screen to content: for example, scrollY 300, y 150
												// and offsetY 40 give contentY 410, reduced further
												// by the page offset when framed.
												int contentY = scrollY + y - activePage.offsetY;
												if (framed) {
													contentY -= currentPage.offsetY;
												}

												switch(action) {
													case 0:
														currentPage.pageChanged = 0;
														BrowserScreen.touchScrolling = 1;
														if (AppState.getInstance().isActive()) {
															AppState.getInstance().startDrag(contentX, contentY);
															break;
														}

														this.trySelect(contentX, contentY, action, activePage);
														break;
													case 1:
														if (BrowserScreen.touchScrolling == 1) {
															// Deltas are previous minus current, so dragging the
															// finger up scrolls the content down.
															int dy = this.lastY - y;
															int dx = this.lastX - x;
															if (AppState.getInstance().isActive()) {
																AppState.touchX = x;
																AppState.touchY = y;
																int downContentY = activePage.scrollY + this.downY - activePage.offsetY;
																if (framed) {
																	downContentY -= currentPage.offsetY;
																}

																if (!AppState.getInstance().dragTo(contentX, contentY, downContentY)) {
																	changed = activePage.scrollContent(dx, dy);
																}
																break;
															}

															changed = activePage.scrollContent(dx, dy);
														}
														break;
													case 2:
														BrowserScreen.touchScrolling = 0;
														if (AppState.getInstance().isActive()) {
															AppState.getInstance().endDrag();
															break;
														}

														if (this.trySelect(contentX, contentY, action, activePage)) {
															activePage.clickX = (short) contentX;
															activePage.clickY = contentY;
														}
														break;
													default:
														break;
												}
											}

											if (changed) {
												this.browser.setStatus(2);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		this.endTouch(action, x, y);
	}

	private void endTouch(int action, int x, int y) {
		AppState.getInstance().endEvent();
		switch(action) {
			case 1:
				// Records the processed move position as the base for the next move's delta.
				this.lastX = x;
				this.lastY = y;
				break;
			case 2:
				if (Platform.isLocked()) {
					break;
				}

				// Any drag still active is cancelled before the tabs are reinitialised and
				// resources reloaded.
				if (AppState.getInstance().isActive()) {
					AppState.getInstance().cancelDrag();
				}

				Platform.getInstance().setFeature(18);
				DeviceInfo.ready = false;
				BrowserWindow.initTabs();
				DeviceInfo.reload();
				break;
			default:
				break;
		}

		this.browser.refresh();
	}

	/**
	 * Updates the long-press state for the event; returns true when the event is consumed.
	 */
	private boolean checkGesture(ImageBundle page, int action, int x, int y) {
		if (page == null || page.isOverviewMode()) {
			return false;
		}

		switch(action) {
			case 0:
				pressCancelled = false;
				if (inputThread != null) {
					boolean startLongPress = false;
					BrowserWindow window;
					if (!this.browser.isBusy() && (window = this.browser.getActiveWindow()) != null) {
						PageBuffer menu;
						if (!((menu = window.getMenu()) != null && menu.state == 1 || window.transitionState == 1 || window.popup != null && window.popup.state == 1)) {
							ImageBundle active = this.browser.getActiveWindow().getActivePage();
							// A long press may start only inside the content band, with no modal
							// menu, transition or popup, and with the page not loading or in
							// overview mode.
							if (!active.isOverviewMode() && !active.isLoading() && this.downY > BrowserScreen.contentTop && this.downY < BrowserScreen.contentTop + BrowserScreen.contentHeight && this.downX > 0 && this.downX < 0 + BrowserScreen.contentWidth) {
								if (AppState.getInstance().isActive()) {
									startLongPress = false;
								} else if (window.panel != null && window != null && window.panel != null && !window.panel.isDone()) {
									startLongPress = false;
								} else {
									startLongPress = active.controller == null || active.controller.isDone();
								}
							}
						}
					}

					if (startLongPress) {
						synchronized(BrowserWindow.lock) {
							BrowserWindow.lock.notify();
						}
					}
				}

				if (BrowserScreen.isLongPressShowing()) {
					return true;
				}
				break;
			case 1:
				if (!pressCancelled) {
					// Moves within 8 px of the down point on both axes are consumed, so small
					// jitter neither scrolls nor cancels a pending long press.
					if (x - this.downX <= 8 && x - this.downX >= -8 && y - this.downY <= 8 && y - this.downY >= -8) {
						return true;
					}

					pressCancelled = true;
					idleSince = Long.MAX_VALUE;
					BrowserScreen.gestureState = 0;
				}

				if (BrowserScreen.longPressed) {
					return true;
				}
				break;
			case 2:
				BrowserScreen.gestureState = 0;
				pressCancelled = true;
				idleSince = Long.MAX_VALUE;
				if (BrowserScreen.longPressed) {
					BrowserScreen.longPressed = false;
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Draws the circular long-press affordance at the original touch position.
	 */
	public final void drawSpinner(Canvas context) {
		int[] offsetsX = new int[]{0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
		int[] offsetsY = new int[]{-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
		int[] colors = new int[]{6141426, 5746667, 5285860, 4825565, 4233170, 3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941};
		context.begin();
		// Wraps the frame index into the 12-entry tables. Each call draws the next dot around the
		// down point, then advances the frame.
		animFrame %= 12;
		context.setColor(colors[animFrame]);
		context.graphics.fillArc(this.downX + offsetsX[animFrame] - 4, this.downY + offsetsY[animFrame] - 4, 10, 10, 0, 360);
		++animFrame;
		context.end();
	}
}
