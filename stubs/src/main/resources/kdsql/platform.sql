CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(100) NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizappid VARCHAR(100), fsubsysid INT DEFAULT 0, fmodeltype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(100) NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(100) NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizcloudid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_opbizruleset (fentitynumber VARCHAR(100), fbizruleid VARCHAR(100), fopkeys VARCHAR(1000))
