/*
 * Player event callbacks with empty defaults, so a subclass overrides only the events it handles.
 */
package com.pelrolio.app;

class IPlayerImpl {
    /**
     * 设置返回监听
     */
    public void onBack() {
    }

    /**
     * 设置全屏监听
     */
    public void onScreen(int mode) {
    }

    public void onComplete() {
    }

    public void onNetWorkError() {

    }

    public void onError(int code, String error) {
    }

    public void onFinishTask() {
    }
}
