package io.wispforest.lavender.book;

/** Stand-in for Lavender's Book: the type only. */
public class Book {}
