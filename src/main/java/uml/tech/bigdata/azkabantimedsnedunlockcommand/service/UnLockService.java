/*
 * Declares a service interface that has no methods.
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand.service;

public interface UnLockService {
}
