package tooltipconfig;

/** Stand-in for the tooltip library's dismiss mode (not served here): where a touch closes the tip. */
public enum TooltipAnchorMode {
    outside, anywhere
}
