/*
 * Reads all FarmUnlockLog rows and deletes rows for a list of dids, with both calls routed to the
 * datasource named "bigdata".
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand.mapper.bigdata;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.springframework.stereotype.Component;

import uml.tech.bigdata.azkabantimedsnedunlockcommand.pojo.FarmUnlockLog;

@Component
@DS("bigdata")
public interface BigdataMapper {

    List<FarmUnlockLog> selectAll();

    void deleteByDids(List<String> dids);
}
