package com.garratra.app;

public final class FoxlyWidgetWideProvider extends FoxlyWidgetProvider {
    /**
     * The wide variant. onUpdate reads these overrides, while refreshAll names the same pair
     * directly.
     */
    @Override protected int layoutId() { return R.layout.widget_foxly_large; }
    @Override protected boolean large() { return true; }
}
