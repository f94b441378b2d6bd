/*
 * Checked exception that adds no constructor, field or logging beyond Exception.
 */
package com.intel.authenticate.exception;

public class EngineUpgradeException extends Exception{
}
