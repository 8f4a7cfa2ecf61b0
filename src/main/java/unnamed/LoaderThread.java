package unnamed;

/** 后台资源加载线程 */
final class LoaderThread extends Thread {
	// 持有 GameCanvas 引用
	private final GameCanvas owner;

	LoaderThread(GameCanvas owner) {
		this.owner = owner;
	}

	/**
	 * The transitioning flag is cleared before the pending transition, and the pending screen
	 * reference is dropped only after loading is finished.
	 */
	public final void run() {
		// 加载当前界面资源
		GameCanvas.setPendingScreen(owner, GameCanvas.getCurrentScreen(owner)).initScene();
		// 加载完成，清除切换标志
		GameCanvas.resetTransitioning(owner, false);
		GameCanvas.resetPendingTransition(owner, (byte) -1);
		GameCanvas.resetLoading(owner, false);
		// 释放待加载界面引用
		GameCanvas.setPendingScreen(owner, null);
	}
}
