-- Organizer database: schema version 14 to 15.
UPDATE a SET v=15;
