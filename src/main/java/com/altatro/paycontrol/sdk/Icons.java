package com.altatro.paycontrol.sdk;

/**
 * The QR scanner screen's icons, Base64 PNG placeholders of one solid shape each: centerIcon a red
 * disc (the error mark over the preview), backIcon a white arrowhead pointing back, galleryIcon a
 * light blue square.
 */
final class Icons {
    /**
     * These are Base64 text, not drawable resources, so each must be decoded into a bitmap before
     * it is drawn.
     */
    static final String centerIcon = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAvUlEQVR42u3bsRHCMBBEUTdFQP+1UMcSkjAMBknWSS/4sWdeZvv2eNxvx86NfFhOVh4gjSsDkM5NC5DBTQOQi7sMIJM1FCCTNgQgk9cVIEXqApBiNQVI0ZoApHh/AWSRfgLIYgE4A5BFA/ANQBYPwCeAbBKAdwDZLAAAALwAsmkAAAAAAAAAAAAAAOwO4G0QAAAAvgoD8GMEgJ+jABxIAHAk5UzOoaRTWcfSzuUNJkxmjKbM5gwnTWeNp1fvCcNy9hEIv1CAAAAAAElFTkSuQmCC";
    static final String backIcon = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAlElEQVR42u3asQ2AMAwF0ey/9GWGpPKdXFAi8SQg9rcPcAZdvN4z7eG1AMwAzADMAMwAzADMAMwAzADMAMwAzADMAMwAzADMAMwAzADMAMwAzADMABawr9B+xI3faOIgS5QSiWIuUU4nGppES5lo6hOxSiLYSkSLiXA3Ea8nBhyJEVNiyJcYsyYG3YlVg8Syx/e6zQWXIjxcqemhKgAAAABJRU5ErkJggg==";
    static final String galleryIcon = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAS0lEQVR42u3ZMREAIAwEwXcY0YiiBAfUybDFCdj6UmtncgEAAABoDThNAgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA+AfgkQEAAAA8uxpF0cd4+NMsAAAAAElFTkSuQmCC";

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private Icons() {
    }
}
