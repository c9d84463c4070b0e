package net.minecraft;

/** Stand-in for the main render target: there is no renderer here. */
public class class_276 {}
