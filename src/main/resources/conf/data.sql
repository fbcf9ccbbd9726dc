-- Sample rows: the statuses, a few tags and the settings row.
MERGE INTO Status (ID, NAME, DESCRIPTION) KEY (ID) VALUES (1, 'Open', 'Waiting to be handled');
MERGE INTO Status (ID, NAME, DESCRIPTION) KEY (ID) VALUES (2, 'In Progress', 'Being handled');
MERGE INTO Status (ID, NAME, DESCRIPTION) KEY (ID) VALUES (3, 'Resolved', 'Solution given');
MERGE INTO Status (ID, NAME, DESCRIPTION) KEY (ID) VALUES (4, 'Closed', 'Done');
MERGE INTO Tag (ID, NAME) KEY (ID) VALUES (1, 'hardware');
MERGE INTO Tag (ID, NAME) KEY (ID) VALUES (2, 'network');
MERGE INTO Tag (ID, NAME) KEY (ID) VALUES (3, 'software');
MERGE INTO HelpdeskSettings (ID, COMPANY_NAME, AUTO_CLOSE_DAYS, SMTP_PASSWORD) KEY (ID) VALUES (1, 'Calvodex Help Desk', 7, 'not-shown');
