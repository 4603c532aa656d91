package com.pelrolio.app;

/**
 * Type of MainActivity's mScreenStatusController, which nothing creates or calls.
 */
public class ScreenStatusController {
}
