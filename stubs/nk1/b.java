/* Stand-in for an assistant app class that only appears in VoiceService.B0's signature. */
package nk1;

public class b {
}
