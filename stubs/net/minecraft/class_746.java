package net.minecraft;

/** Stand-in for the client's player (LocalPlayer). */
public class class_746 {}
