package icyllis.modernui.util;

/** Stand-in for Modern UI's DataSet: the type only. */
public class DataSet {}
