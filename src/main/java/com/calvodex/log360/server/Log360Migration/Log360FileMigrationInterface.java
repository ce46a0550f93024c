package com.calvodex.log360.server.Log360Migration;

import org.json.JSONArray;

public interface Log360FileMigrationInterface extends Log360MigrationInterface {

	default JSONArray getFileLists() {
		//Method for returning filelists in each tp
		return null;
	}

}
