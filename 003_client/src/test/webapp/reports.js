// Loaded by the event log job through script/JavaScript; reports through the page's log hook.
logReport('script', 'INFORMATION', 'from reports.js');
