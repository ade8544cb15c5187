package tooltipconfig;

/** Stand-in for the tooltip library's gravity (not served here): where the tip sits by its anchor. */
public enum TooltipGravity {
    auto, center
}
