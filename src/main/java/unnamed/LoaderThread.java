package unnamed;

/** 后台资源加载线程 */
final class LoaderThread extends Thread {
	// 持有 GameCanvas 引用
	private final GameCanvas owner;

	LoaderThread(GameCanvas owner) {
		this.owner = owner;
	}

	/**
	 * The busy flag is cleared before the screen switch, and the menu reference is dropped only
	 * after loading is finished.
	 */
	public final void run() {
		// 加载菜单资源
		(owner.menu = owner.menu).load();
		// 加载完成，清除加载中标志
		owner.setBusy(false);
		owner.switchScreen((byte) -1);
		owner.showOverlay(false);
		// 释放菜单引用
		owner.menu = null;
	}
}
