({ answer: greeting + ' ' + who });
