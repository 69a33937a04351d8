// Stand-in for the host platform: deletes the headers matching the filters, with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }
}
