package icyllis.modernui.view;

/** Stand-in for Modern UI's LayoutInflater: the type only. */
public class LayoutInflater {}
