/*
 * Registers a Spring service implementing the empty UnLockService, which receives BigdataMapper
 * through its constructor and keeps it in a final field.
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand.service.impl;

import org.springframework.stereotype.Service;

import uml.tech.bigdata.azkabantimedsnedunlockcommand.mapper.bigdata.BigdataMapper;
import uml.tech.bigdata.azkabantimedsnedunlockcommand.service.UnLockService;

@Service
public class UnLockServiceImpl implements UnLockService {

    final BigdataMapper bigdataMapper;

    public UnLockServiceImpl(BigdataMapper bigdataMapper) {
        this.bigdataMapper = bigdataMapper;
    }
}
