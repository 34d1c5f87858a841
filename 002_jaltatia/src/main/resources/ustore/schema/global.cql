-- Fixed keyspaces the user store expects to exist (the code creates only community_* keyspaces and
-- their tables). Single-node test form: SimpleStrategy, one replica. Loaded by .ci/start-cassandra.
CREATE KEYSPACE IF NOT EXISTS global_user_dc WITH REPLICATION = {'class' : 'SimpleStrategy', 'replication_factor' : 1};
CREATE KEYSPACE IF NOT EXISTS global_dc WITH REPLICATION = {'class' : 'SimpleStrategy', 'replication_factor' : 1};
CREATE KEYSPACE IF NOT EXISTS global WITH REPLICATION = {'class' : 'SimpleStrategy', 'replication_factor' : 1};
CREATE KEYSPACE IF NOT EXISTS loadbalancer WITH REPLICATION = {'class' : 'SimpleStrategy', 'replication_factor' : 1};
CREATE KEYSPACE IF NOT EXISTS callhistory WITH REPLICATION = {'class' : 'SimpleStrategy', 'replication_factor' : 1};
CREATE KEYSPACE IF NOT EXISTS callhistory70x1 WITH REPLICATION = {'class' : 'SimpleStrategy', 'replication_factor' : 1};
CREATE KEYSPACE IF NOT EXISTS callhistory70x2 WITH REPLICATION = {'class' : 'SimpleStrategy', 'replication_factor' : 1};

CREATE TABLE IF NOT EXISTS global_user_dc.nb_dyn_asmcommprofile (commprofileid bigint PRIMARY KEY, usercommunityid bigint);
CREATE TABLE IF NOT EXISTS global_user_dc.pushnotification (bucketid int, commprofilesetid bigint, sipinstanceid text,
  pushnotificationservicetype text, applicationtype text, applicationpushtoken text, applicationvoippushtoken text,
  delayedec500information_alternatenetworktype text, delayedec500information_alterneteNetworkAddres text,
  encryptionscheme text, encryptionkey text,
  controls_enableincomingcallnotification boolean, controls_enablemessagewaitingindication boolean,
  controls_usevoippushnotificationchannelforincomingcalls boolean, controls_usedevelopmentpushnotificationnetwork boolean,
  activationtime timestamp, encryptionkeytimestamp timestamp, updatedatetime timestamp,
  PRIMARY KEY ((bucketid), commprofilesetid, sipinstanceid));

CREATE TABLE IF NOT EXISTS global_dc.updatedcontacts (day int, csuserid bigint, lastupdatedatetime timestamp,
  PRIMARY KEY (day, csuserid));
CREATE TABLE IF NOT EXISTS global_dc.userinfo (csuserid bigint PRIMARY KEY, dataok boolean, lastupdatedatetime timestamp);
CREATE TYPE IF NOT EXISTS global_dc.networktopologyinfo (ks_name text, rep_factor int, unassigned_rf int);
CREATE TABLE IF NOT EXISTS global_dc.appparams (name text PRIMARY KEY, ks_cfs set<text>, backup_ks set<text>,
  networktopology_ks set<frozen<networktopologyinfo>>);

CREATE TABLE IF NOT EXISTS global.sminfo (asminstid bigint, name text, value text, PRIMARY KEY (asminstid, name));

CREATE TABLE IF NOT EXISTS loadbalancer.resolvedaddress (loadbalancer_id bigint, key text, resolved_address text,
  PRIMARY KEY ((loadbalancer_id, key)));
CREATE INDEX IF NOT EXISTS ON loadbalancer.resolvedaddress (resolved_address);

CREATE TABLE IF NOT EXISTS callhistory.calllog (user_id bigint, set_id bigint, id timeuuid, duration int, bridged boolean,
  privacy boolean, datetime timestamp, dialog_id text, local_number text, number text, name text, type text,
  PRIMARY KEY (user_id, set_id, id));
CREATE TABLE IF NOT EXISTS callhistory.calllogids (user_id bigint, set_id bigint, ids set<timeuuid>,
  PRIMARY KEY (user_id, set_id));
CREATE TABLE IF NOT EXISTS callhistory70x1.calllog (asm_id bigint, ucom_id bigint, bsm_id bigint, set_id bigint,
  id timeuuid, user_id bigint, duration int, bridged boolean, privacy boolean, datetime timestamp, dialog_id text,
  local_number text, number text, name text, type text, avext text,
  PRIMARY KEY ((asm_id, ucom_id, bsm_id, set_id), id));
CREATE TABLE IF NOT EXISTS callhistory70x1.calllogids (asm_id bigint, ucom_id bigint, bsm_id bigint, set_id bigint,
  user_id bigint, ids set<timeuuid>, PRIMARY KEY ((asm_id, ucom_id, bsm_id, set_id)));
CREATE TABLE IF NOT EXISTS callhistory70x2.calllog (asm_id bigint, ucom_id bigint, bsm_id bigint, set_id bigint,
  id timeuuid, user_id bigint, duration int, bridged boolean, privacy boolean, datetime timestamp, dialog_id text,
  local_number text, number text, name text, type text, avext text,
  PRIMARY KEY ((asm_id, ucom_id, bsm_id, set_id), id));
CREATE TABLE IF NOT EXISTS callhistory70x2.calllogids (asm_id bigint, ucom_id bigint, bsm_id bigint, set_id bigint,
  user_id bigint, ids set<timeuuid>, PRIMARY KEY ((asm_id, ucom_id, bsm_id, set_id)));
