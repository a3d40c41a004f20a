package com.elmevel.ai.topbar;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 模块内面板对宿主的操作面：push 子面板 {@link LauncherPanel}、返回与退出。
 */
public interface PanelHost {

    @NonNull Context context();

    /** 退出宿主。 */
    void finish();

    /** Push 一个向右子面板。 */
    void push(@NonNull LauncherPanel child);

    /** 返回上一层。 */
    void pop();
}
