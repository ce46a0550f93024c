// Stand-in integrated product: DELETE_TECHNICIAN, technicians removed from here; one that is not
// here fails.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteTechnician implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        List<String> failed = new ArrayList<>();
        for (String technician : Technicians.fromNames(params.get("TECHNICIAN_NAMES"))) {
            if (Technicians.of(state).remove(technician) == null) {
                failed.add(technician);
            }
        }
        return Technicians.reply(failed);
    }
}
