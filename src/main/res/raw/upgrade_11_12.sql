-- Organizer database: schema version 11 to 12.
UPDATE a SET v=12;
